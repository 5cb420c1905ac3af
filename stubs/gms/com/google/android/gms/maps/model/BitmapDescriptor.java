// Stand-in for Google Play services (the real library isn't served here): a marker image (the
// stand-in map draws nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
