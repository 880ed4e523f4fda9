// Stand-in for Google Maps' MarkerOptions: keeps a new marker's position, title and rotation; its look (icon, flat, z-index) is not drawn, so not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        return this;
    }
}
