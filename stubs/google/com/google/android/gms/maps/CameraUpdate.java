// Stand-in for Google Maps' CameraUpdate: a camera move to a point and zoom, or to fit bounds in a box of pixels.
package com.google.android.gms.maps;

import android.graphics.Rect;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, View mapView, Rect mapPadding) {
        if (bounds == null) return new CameraPosition(target, zoom);
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        int w = width < 0 ? mapView.getWidth() - mapPadding.left - mapPadding.right : width;
        int h = height < 0 ? mapView.getHeight() - mapPadding.top - mapPadding.bottom : height;
        w -= 2 * padding;
        h -= 2 * padding;
        // A map not laid out yet has no size to fit in, so the zoom stays.
        if (w <= 0 || h <= 0) return new CameraPosition(centre, current.zoom);
        // The world is 256 dp wide at zoom 0 and doubles with each level (Web Mercator).
        double world = 256 * mapView.getResources().getDisplayMetrics().density;
        double xSpan = Math.max(ne.longitude - sw.longitude, 1e-9) / 360;
        double ySpan = Math.max(mercatorY(ne.latitude) - mercatorY(sw.latitude), 1e-9) / (2 * Math.PI);
        double fit = Math.min(Math.log(w / world / xSpan), Math.log(h / world / ySpan)) / Math.log(2);
        return new CameraPosition(centre, (float) Math.max(2, Math.min(21, fit)));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
