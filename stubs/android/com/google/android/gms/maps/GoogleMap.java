// Stand-in for Google Maps' GoogleMap (play-services-maps). It draws nothing: it keeps the markers, the
// camera (target and zoom) and the listeners. A camera change is reported on the main looper as one
// move-started (reason), move and idle; an update that leaves the camera where it is reports nothing.
// The visible region is worked out from the camera and the screen size in a simple Web-Mercator way
// (256 dp tiles). Test hooks (no real member does this): getMarkersForTest, clickInfoWindowForTest,
// dragCameraForTest.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int pendingReason = -1;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }

    public void moveCamera(CameraUpdate update) { apply(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

    public void animateCamera(CameraUpdate update) { apply(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

    public Projection getProjection() {
        // The whole screen's size is used here, while the real projection uses the map view's own
        // size, so a map smaller than the screen reports a wider region in this stub.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        double worldDp = 256 * Math.pow(2, zoom);
        double halfLng = 180 * dm.widthPixels / dm.density / worldDp;
        // The latitude half-span is scaled linearly by cos(latitude) around the target, while the
        // real Mercator projection is not linear, so tall views far from the equator come out
        // different.
        double halfLat = 180 * dm.heightPixels / dm.density / worldDp * Math.cos(Math.toRadians(target.latitude));
        LatLng sw = new LatLng(target.latitude - halfLat, target.longitude - halfLng);
        LatLng ne = new LatLng(target.latitude + halfLat, target.longitude + halfLng);
        return new Projection(new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude),
                new LatLng(ne.latitude, sw.longitude), ne, new LatLngBounds(sw, ne)));
    }

    private void apply(CameraUpdate update, int reason) {
        LatLng newTarget = update.target != null ? update.target : target;
        float newZoom = update.zoom != null ? update.zoom : zoom;
        if (update.bounds != null) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            LatLngBounds b = update.bounds;
            newTarget = b.getCenter();
            double lngSpan = b.northeast.longitude - b.southwest.longitude;
            if (lngSpan < 0) lngSpan += 360;
            double latSpan = b.northeast.latitude - b.southwest.latitude;
            double w = Math.max(1, update.width - 2 * update.padding) / dm.density;
            double h = Math.max(1, update.height - 2 * update.padding) / dm.density;
            double zLng = Math.log(360 * w / (256 * lngSpan)) / Math.log(2);
            double zLat = Math.log(360 * h * Math.cos(Math.toRadians(newTarget.latitude)) / (256 * latSpan)) / Math.log(2);
            newZoom = (float) Math.min(zLng, zLat);
        }
        newZoom = Math.max(2f, Math.min(21f, newZoom));
        if (newTarget.equals(target) && newZoom == zoom) return;
        target = newTarget;
        zoom = newZoom;
        if (pendingReason == -1) handler.post(this::reportCameraChange);
        // Updates made before the posted report runs share that single move-started, move and
        // idle; the first update's reason is kept unless a later one is a gesture. The real map
        // instead calls onCameraMove repeatedly while the camera moves.
        if (pendingReason == -1 || reason == OnCameraMoveStartedListener.REASON_GESTURE) pendingReason = reason;
    }

    private void reportCameraChange() {
        int reason = pendingReason;
        pendingReason = -1;
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /** Test hook: the markers on the map now. */
    public List<Marker> getMarkersForTest() { return new ArrayList<>(markers); }

    /** Test hook: shows the marker's info window (through the adapter) and taps it. */
    public void clickInfoWindowForTest(Marker marker) {
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) infoWindowAdapter.getInfoContents(marker);
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Test hook: a user drag that moves the camera to the target (reported with REASON_GESTURE). */
    public void dragCameraForTest(LatLng newTarget) {
        apply(CameraUpdateFactory.newLatLng(newTarget), OnCameraMoveStartedListener.REASON_GESTURE);
    }
}
