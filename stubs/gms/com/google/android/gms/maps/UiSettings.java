// Stand-in for Google Play services (the real library isn't served here): the map's controls; the
// stand-in shows none, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
