// Stand-in for Google Play services (the real library isn't served here): a line the map keeps
// (its points) until remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> onMap;
    private final PolylineOptions options;

    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.options = options;
        this.onMap = onMap;
        onMap.add(this);
    }

    public void remove() {
        onMap.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(options.points);
    }
}
