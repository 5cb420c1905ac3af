// Stand-in for Google Play services (the real library isn't served here): the place search.
// IntentBuilder.build gives an Intent with action ACTION (nothing in this app answers it: a test
// or run plays the search screen). getPlace reads the picked place from the result Intent's extras:
// "place_name" (String), "place_lat" and "place_lng" (double).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {

    public static final int MODE_OVERLAY = 2;
    public static final String ACTION = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";

    public static final class IntentBuilder {

        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        final String name = intent.getStringExtra("place_name");
        final LatLng latLng = new LatLng(intent.getDoubleExtra("place_lat", 0), intent.getDoubleExtra("place_lng", 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
