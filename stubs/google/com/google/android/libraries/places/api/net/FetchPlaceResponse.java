// Stand-in for Google Places' FetchPlaceResponse: the place a lookup found.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public abstract class FetchPlaceResponse {
    public abstract Place getPlace();
}
