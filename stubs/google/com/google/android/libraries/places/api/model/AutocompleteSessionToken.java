// Stand-in for Google Places' AutocompleteSessionToken: groups the requests of one search; the app only names the type.
package com.google.android.libraries.places.api.model;

public abstract class AutocompleteSessionToken {
}
