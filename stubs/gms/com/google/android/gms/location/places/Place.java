// Stand-in for Google Play services (the real library isn't served here): a place picked in the
// place search (see PlaceAutocomplete).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    LatLng getLatLng();
}
