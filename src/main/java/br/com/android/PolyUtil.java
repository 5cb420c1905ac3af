package br.com.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a route line in the encoded polyline format (as in overview_polyline.points): each
 * value is the difference from the previous one, in 1e-5 degrees, zig-zag signed and written in
 * 5-bit chunks with 63 added.
 */
public class PolyUtil {

    public static List<LatLng> decode(String encodedPath) {
        List<LatLng> path = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encodedPath.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int result = 0, shift = 0, b;
                do {
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            path.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return path;
    }
}
