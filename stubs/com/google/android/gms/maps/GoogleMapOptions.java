/*
 * Stand-in for the Google Maps Android API, which needs Google Play services (not on these
 * machines): written for this project from its callers, with just the members it uses.
 */
package com.google.android.gms.maps;

/** Options of a new map. The stand-in draws no zoom controls and no compass. */
public final class GoogleMapOptions {
    private int mapType = 1; // the normal map

    public GoogleMapOptions mapType(int type) {
        mapType = type;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    int getMapType() {
        return mapType;
    }
}
