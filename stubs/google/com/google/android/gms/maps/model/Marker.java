// Stand-in for Google Maps' Marker: a position, title, rotation and alpha on the stand-in map, removable from it; no info window is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private LatLng position;
    private final String title;
    private float rotation;
    private float alpha = 1f;

    // Made by GoogleMap.addMarker, which passes its own list of markers.
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.position;
        this.title = options.title;
        this.rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
