/*
 * Stand-in for the Google Maps Android API, which needs Google Play services (not on these
 * machines): written for this project from its callers, with just the members it uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a target and zoom, or fitting bounds into the map view. */
public final class CameraUpdate {
    private static final float MAX_ZOOM = 21;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Bounds are fitted, less the padding on each side, into a view of the given size. */
    CameraPosition apply(int width, int height, float density) {
        if (bounds == null) return new CameraPosition(target, zoom);
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double worldAtZoom0 = Projection.worldSize(0, density);
        double scale = Math.min((width - 2.0 * padding) / ((east - west) * worldAtZoom0),
                (height - 2.0 * padding) / ((south - north) * worldAtZoom0));
        float fitZoom = (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
        return new CameraPosition(Projection.fromMercator((west + east) / 2, (north + south) / 2), fitZoom);
    }
}
