// Stand-in for the Google Maps SDK (Play services), written for this app: a line on the map. The
// renderer draws nothing; the line keeps its points and leaves the map's list when removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<Polyline> map;
    private List<LatLng> points;
    private boolean clickable;
    private boolean visible = true;

    public Polyline(String id, PolylineOptions options, List<Polyline> map) {
        this.id = id;
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
