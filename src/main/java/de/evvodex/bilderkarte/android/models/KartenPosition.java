/*
 * Pairs a map coordinate with a zoom level in public fields.
 */
package de.evvodex.bilderkarte.android.models;

import com.google.android.gms.maps.model.LatLng;

public class KartenPosition {

    public LatLng location;
    public float zoom;

}
