// Stand-in for Google Places' AddressComponent: one part of an address (street, city, ...) with its types.
package com.google.android.libraries.places.api.model;

import java.util.List;

public abstract class AddressComponent {
    public abstract String getName();

    public abstract String getShortName();

    public abstract List<String> getTypes();
}
