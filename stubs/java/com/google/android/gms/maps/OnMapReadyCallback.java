// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (a map renderer, not
// to be had here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
