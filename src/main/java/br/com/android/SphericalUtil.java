package br.com.android;

import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle helpers for the map.
 */
public class SphericalUtil {

    /**
     * Initial bearing from one point towards another, in degrees clockwise from north, in
     * [-180, 180); 0 for the same point.
     */
    public static double computeHeading(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double heading = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng)));
        return heading >= 180 ? heading - 360 : heading;
    }
}
