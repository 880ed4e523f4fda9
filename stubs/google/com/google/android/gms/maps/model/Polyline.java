// Stand-in for Google Maps' Polyline: a line kept on the stand-in map until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> mapPolylines;

    // Made by GoogleMap.addPolyline, which passes its own list of polylines.
    public Polyline(List<Polyline> mapPolylines) {
        this.mapPolylines = mapPolylines;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
