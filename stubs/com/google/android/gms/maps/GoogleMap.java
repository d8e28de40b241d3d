/*
 * Stand-in for the Google Maps Android API, which needs Google Play services (not on these
 * machines): written for this project from its callers, with just the members it uses.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The map: camera, markers and listeners, drawn by its view as a plain background (no tiles) with
 * each marker's icon at its screen point.
 */
public class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private int mapType;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.postInvalidate();
        }
    };

    GoogleMap(Context context, int mapType) {
        view = new MapView(context);
        this.mapType = mapType;
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    /** Like the real map for a move made by code: move started now, idle once it has settled. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(view.getWidth(), view.getHeight(), density());
        view.invalidate();
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** The stand-in does not animate: the camera is there at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public void clear() {
        markers.clear();
        redraw.run();
    }

    /** The stand-in draws no info windows. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Markers cannot be dragged on the stand-in. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** Moves end at once on the stand-in, so none is cancelled. */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Markers from the lowest z-index up; among equal ones the later added lies on top. */
    private List<Marker> markersBottomUp() {
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return sorted;
    }

    /** Left and top of the marker's icon on the screen. */
    private Point iconOrigin(Projection projection, Marker marker, Bitmap icon) {
        Point point = projection.toScreenLocation(marker.getPosition());
        point.offset(-Math.round(marker.getAnchorU() * icon.getWidth()), -Math.round(marker.getAnchorV() * icon.getHeight()));
        return point;
    }

    private class MapView extends View {
        private final Paint paint = new Paint();

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(46, 64, 76)
                    : mapType == MAP_TYPE_TERRAIN ? Color.rgb(214, 230, 196) : Color.rgb(236, 232, 224));
            Projection projection = getProjection();
            for (Marker marker : markersBottomUp()) {
                if (marker.getIcon() == null || marker.getPosition() == null) continue;
                Bitmap icon = marker.getIcon().getBitmap();
                Point origin = iconOrigin(projection, marker, icon);
                paint.setAlpha(Math.round(marker.getAlpha() * 255));
                canvas.drawBitmap(icon, origin.x, origin.y, paint);
            }
        }

        /** A tap calls the marker click listener with the top-most marker under the finger. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_UP || markerClickListener == null) return true;
            Projection projection = getProjection();
            List<Marker> bottomUp = markersBottomUp();
            for (int i = bottomUp.size() - 1; i >= 0; i--) {
                Marker marker = bottomUp.get(i);
                if (marker.getIcon() == null || marker.getPosition() == null) continue;
                Bitmap icon = marker.getIcon().getBitmap();
                Point origin = iconOrigin(projection, marker, icon);
                if (event.getX() >= origin.x && event.getX() < origin.x + icon.getWidth()
                        && event.getY() >= origin.y && event.getY() < origin.y + icon.getHeight()) {
                    markerClickListener.onMarkerClick(marker);
                    break;
                }
            }
            return true;
        }
    }
}
