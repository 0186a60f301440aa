/*
 * Stand-in for the Neshan SDK's org.neshan.mapsdk.MapView (the SDK and its Carto renderer are not
 * served here). A plain android View that draws nothing: it keeps the camera (target, zoom), the
 * map style and the circles, markers and polylines added to it in memory, so the app's code runs
 * and its result can be read back (getCircles, getMarkers, getPolylines, getCameraTargetPosition,
 * getZoom, getMapStyle). moveCamera and setZoom move the camera at once (the duration is ignored)
 * and call the camera-move and then the camera-idle listener, as a user pan would.
 */
package org.neshan.mapsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.model.Circle;
import org.neshan.mapsdk.model.Marker;
import org.neshan.mapsdk.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapSettings settings = new MapSettings();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 1;
    private int mapStyle = 1;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapSettings getSettings() {
        return settings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setMapStyle(int mapStyle) {
        this.mapStyle = mapStyle;
    }

    public int getMapStyle() {
        return mapStyle;
    }

    public void moveCamera(LatLng target, float durationSec) {
        cameraTarget = target;
        cameraMoved();
    }

    public void setZoom(float zoom, float durationSec) {
        this.zoom = zoom;
        cameraMoved();
    }

    public LatLng getCameraTargetPosition() {
        return cameraTarget;
    }

    public float getZoom() {
        return zoom;
    }

    public void addCircle(Circle circle) {
        circles.add(circle);
    }

    public void removeCircle(Circle circle) {
        circles.remove(circle);
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void addPolyline(Polyline polyline) {
        polylines.add(polyline);
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    private void cameraMoved() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }
}
