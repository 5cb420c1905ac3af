// Stand-in for Google Play services (the real library isn't served here): a marker image, kept as
// the drawable resource it came from (resourceId, readable by tests).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
