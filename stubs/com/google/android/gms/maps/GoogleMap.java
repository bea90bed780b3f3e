// Stand-in for the Google Maps SDK (Play services), written for this app. The renderer draws
// nothing: the map keeps its type, camera, markers and lines, and the listeners that the app hands
// it, so that the host's side (a test) can see what would be drawn and call the app's listeners as
// the renderer would on a touch.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public OnMapLongClickListener onMapLongClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnPolylineClickListener onPolylineClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    public InfoWindowAdapter infoWindowAdapter;
    public boolean myLocationEnabled;

    private int mapType = MAP_TYPE_NORMAL;
    private int nextId = 0;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private LatLngBounds visible = around(camera);

    /** The region seen around a target: 360 degrees of longitude at zoom 0, halved at each level. */
    private static LatLngBounds around(CameraPosition camera) {
        // The SDK works out the visible region from the view's pixel size; here it comes from zoom
        // alone, so at zoom 2 halfLon is 45 and halfLat 22.5 degrees.
        double halfLon = 180 / Math.pow(2, camera.zoom), halfLat = halfLon / 2;
        return new LatLngBounds(new LatLng(camera.target.latitude - halfLat, camera.target.longitude - halfLon),
                new LatLng(camera.target.latitude + halfLat, camera.target.longitude + halfLon));
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextId++, options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            double lonSpan = update.bounds.northeast.longitude - update.bounds.southwest.longitude;
            // The SDK throws IllegalStateException for a bounds update before the map is laid out,
            // and it applies the padding; here neither happens, and zoom is log2(360 / span), so a
            // 90 degree span gives zoom 2.
            camera = new CameraPosition(update.target, (float) (Math.log(360 / Math.max(lonSpan, 1e-9)) / Math.log(2)));
            visible = update.bounds;
        } else {
            camera = new CameraPosition(update.target, update.zoom);
            visible = around(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(visible);
    }

    /**
     * The SDK throws SecurityException when no location permission is granted; this stub only
     * records the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }
}
