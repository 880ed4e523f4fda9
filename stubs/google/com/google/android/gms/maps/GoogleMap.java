// Stand-in for Google Maps' GoogleMap: keeps camera, padding, UI settings, markers, polylines and listeners in memory and reports camera moves on the main looper; no rendering.
package com.google.android.gms.maps;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Rect padding = new Rect();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private CancelableCallback pendingCallback;
    private final Runnable reportIdle = this::reportIdle;

    // Made by SupportMapFragment for its placeholder view, whose size newLatLngBounds fits in.
    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, durationMs, callback);
    }

    // The target is set at once; the listeners hear of the move on the main looper, as from a
    // real map, and a move made before the last one ended cancels that one's idle report.
    private void move(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = update.apply(cameraPosition, view, padding);
        handler.removeCallbacks(reportIdle);
        if (pendingCallback != null) pendingCallback.onCancel();
        pendingCallback = callback;
        handler.post(() -> {
            if (onCameraMoveStartedListener != null) {
                onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        });
        handler.postDelayed(reportIdle, durationMs);
    }

    private void reportIdle() {
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) callback.onFinish();
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the real map throws SecurityException without location
        // permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        // The options are dropped here, so the polyline keeps none of its points, unlike the real
        // map.
        Polyline polyline = new Polyline(polylines);
        polylines.add(polyline);
        return polyline;
    }

    // For a test or the start command: what is on the map, and a tap on a marker.
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /**
     * The real GoogleMap has none of clickMarker, getMarkers or getPolylines.
     */
    public boolean clickMarker(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }
}
