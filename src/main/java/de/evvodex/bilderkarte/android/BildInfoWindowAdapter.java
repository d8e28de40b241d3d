/*
 * Supplies the map with one prebuilt view group as the info window for every marker, whatever
 * marker is passed. The constructor keeps the title and position text views, the wrapper layout,
 * the previous and next touch listeners, and a FotoPin dictionary keyed by string. The two
 * callbacks read none of these and return the stored view group.
 */
package de.evvodex.bilderkarte.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.evvodex.bilderkarte.android.models.FotoPin;
import de.evvodex.bilderkarte.android.steuerelemente.MapWrapperLayout;

import java.util.Dictionary;

public class BildInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private TextView _infoTitle;
    private TextView _infoPosition;
    private ViewGroup _infoWindow;
    private MapWrapperLayout _mapWrapperLayout;
    private OnInfoWindowElemTouchListener _btnPrevListener;
    private OnInfoWindowElemTouchListener _btnNextListener;
    private Dictionary<String, FotoPin> _dic;

    public BildInfoWindowAdapter(
            TextView infoTitle,
            TextView infoPosition,
            ViewGroup infoWindow,
            MapWrapperLayout mapWrapperLayout,
            OnInfoWindowElemTouchListener btnPrevListener,
            OnInfoWindowElemTouchListener btnNextListener,
            Dictionary<String, FotoPin> dic
    ) {
        _infoTitle = infoTitle;
        _infoPosition = infoPosition;
        _infoWindow = infoWindow;
        _mapWrapperLayout = mapWrapperLayout;
        _btnPrevListener = btnPrevListener;
        _btnNextListener = btnNextListener;
        _dic = dic;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Because this returns a non-null view, Google Maps uses it as the whole window and does
        // not call getInfoContents.
        return _infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returns the same instance as getInfoWindow, so both paths show identical content.
        return _infoWindow;
    }
}
