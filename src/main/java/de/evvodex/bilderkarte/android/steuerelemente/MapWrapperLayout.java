package de.evvodex.bilderkarte.android.steuerelemente;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.evvodex.bilderkarte.android.MainActivity;
import de.evvodex.bilderkarte.android.models.FotoPin;

import java.util.Dictionary;

public class MapWrapperLayout extends RelativeLayout implements GoogleMap.OnMarkerClickListener, View.OnDragListener {

    private GoogleMap _map;
    private Marker _marker;
    private MotionEvent _lastTouch;
    private View _infoWindow;
    private int _bottomOffsetPixels;    
    private long lastTouchTime = -1;
    private MainActivity _mainActivity;
    private Marker _currentMarker;
    CharSequence _dragData;
    public Point DragPoint;

    Dictionary<String, FotoPin> _dicFotopins;

    public Marker getCurrentMarker() {
        return _currentMarker;
    }

    public void setCurrentMarker(Marker currentMarker) {
        if(_currentMarker != currentMarker) {
            if(_currentMarker != null) {
                // The previous marker goes back to the dimmed alpha and, if its pin is known, to
                // the pin's own zIndex.
                _currentMarker.setAlpha(0.7f);
                FotoPin currPin = _dicFotopins.get(_currentMarker.getId());
                if(currPin != null)
                    _currentMarker.setZIndex(currPin.zIndex);
            }
            _currentMarker = currentMarker;
            if(_currentMarker != null) {
                _currentMarker.setAlpha(1.0f);
                // size()+10 lifts the selected marker above every pin whose own zIndex is below
                // that value.
                _currentMarker.setZIndex(_dicFotopins.size()+10);
                _currentMarker.showInfoWindow();
            }
        }
    }

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before any touch or marker click, since those use the map, the dictionary and the
     * activity.
     */
    public void Init(GoogleMap map, int bottomOffsetPixels, Dictionary<String, FotoPin> dicFotopins, MainActivity mainActivity)
    {
        _map = map;
        _map.setOnMarkerClickListener(this);
        _bottomOffsetPixels = bottomOffsetPixels;
        _dicFotopins = dicFotopins;
        _mainActivity = mainActivity;
    }

    // called in dispatchTouchEvent
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            long time = System.currentTimeMillis();
            // a second touch within 500 ms opens the picture of the current marker
            if(time - lastTouchTime < 500) {
                // Resetting to -1 makes a third quick tap start a new pair instead of firing
                // again.
                lastTouchTime = -1;
                if(_currentMarker != null) {
                    FotoPin pin = _dicFotopins.get(_currentMarker.getId());
                    if(pin != null) {
                        _currentMarker.showInfoWindow();
                        _mainActivity.ShowPictureView(pin);
                    }
                }
                // Returning true takes the second tap away from the map even when no picture is
                // shown.
                return true;
            }
            lastTouchTime = time;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        FotoPin currPin = _dicFotopins.get(marker.getId());
        if (currPin != null) {
            setCurrentMarker(marker);
            // A touch that went to the info window is not stored, so there is no arrow to step.
            return _lastTouch == null || currPin.PinClicked(marker, _lastTouch); // return true: Event wurde verarbeitet
        }
        // Markers with no pin are consumed too, so the map runs no default click handling for
        // them.
        return true;
    }

    public void SetMarkerWithInfoWindow(Marker marker, View infoWindow) {
        _marker = marker;
        _infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Make sure that the infoWindow is shown and we have all the needed references
        _lastTouch = null;
        if (_marker != null && _marker.isInfoWindowShown() && _map != null && _infoWindow != null) {
            // Get the screen position of the marker
            Point markerPos = _map.getProjection().toScreenLocation(_marker.getPosition());

            // Create a mock MotionEvent from the one received
            MotionEvent offsetMotionEvent = MotionEvent.obtain(ev);
            // Calculate the offset needed to compensate
            int offsetX = -markerPos.x + _infoWindow.getWidth()/2;
            // The touch is moved so the info window's top-left corner becomes its origin, since
            // the window is drawn centred above the marker and raised by the bottom offset.
            // Example: marker at (500,800), window 200x100, offset 30 gives offsetX -400 and
            // offsetY -670, so a touch at (450,720) arrives at (50,50).
            int offsetY = -markerPos.y + _infoWindow.getHeight() + _bottomOffsetPixels;
            // Offset the mocked MotionEvent so that it is relative to the InfoWindow
            offsetMotionEvent.offsetLocation(offsetX, offsetY);

            ret = _infoWindow.dispatchTouchEvent(offsetMotionEvent);
        } else {
            // Otherwise simply store a reference to the MotionEvent
            _lastTouch = MotionEvent.obtain(ev);
        }
        // If the InfoWindow got the event, return true, otherwise
        // let the parent (the map) process it
        return ret || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()){
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true for DRAG_STARTED is what keeps further drag events, including the
                // drop, coming to this listener.
                v.invalidate();
                return true;

            case DragEvent.ACTION_DRAG_ENTERED:
                _dragData = event.getClipDescription().getLabel();
                v.invalidate();
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                v.invalidate();
                return true;

            case DragEvent.ACTION_DROP:
                // Handle the dropped data.
                CharSequence fotoName = event.getClipData().getItemAt(0).getText();
                // dragged marker wird woanders gerendert als wohin gedroppt wird
                Point hitPoint = new Point((int)event.getX() - DragPoint.x, (int)event.getY() - DragPoint.y);
                LatLng latLng = _map.getProjection().fromScreenLocation(hitPoint);

                _mainActivity.MoveFotoToLocation(fotoName, latLng);
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                return true;

            default:
                return true;
        }
    }
}
