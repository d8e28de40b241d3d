/*
 * Renders the map pin for a set of photos and also acts as a pager adapter that yields one
 * ViewPagerFragment per photo. For the selected photo, a shared inflated layout gets either a
 * ratio-fitted thumbnail or a text title, plus a counter and arrows for longer lists. It is then
 * measured, laid out and painted into a fresh bitmap that becomes the marker icon. The selection
 * is one-based. Setting it redraws the icon and relocates the marker, and PinClicked changes it
 * from tap positions measured against the last icon's size.
 */
package de.evvodex.bilderkarte.android.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.TimingLogger;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.evvodex.bilderkarte.android.R;
import de.evvodex.bilderkarte.android.ViewPagerFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Neither list nor the marker is assigned by the constructor, so callers supply them before any
 * paging or drawing.
 */
public class FotoPin extends FragmentStatePagerAdapter {
    public float zIndex;
	private int _pinSize = 120;
	private Context _context;
	private ArrayList<Bilddaten> _bildliste;
	private ArrayList<String> _bildlisteString;
	private LatLng _currentGeoLocation;
	private GoogleMap _map;
	/**
	 * Holds the one-based selection, which is converted to a list index by subtracting one.
	 */
	private int _currentBild = 1;
	private RelativeLayout _mapIconLayout;
	private Marker _mapMarker;
	/**
	 * Holds the pixel size of the last rendered icon, which PinClicked uses for its right and
	 * bottom hit zones.
	 */
	private float _lastWidth;
	private float _lastHeight;
    Bitmap _currentBitmap = null;
    int _currentBitmapId = -1;

    public FotoPin(Context context, GoogleMap map, FragmentManager fm) {
		super(fm);

		this._context = context;
		this._map = map;
		
		// The configured pin size overrides 120 and is multiplied by density when the border is
		// sized.
		_pinSize = _context.getResources().getInteger(R.integer.pin_size);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A single detached RelativeLayout holds the inflated pin and is redrawn for every icon.
        final RelativeLayout pinLayout = new RelativeLayout(context);
		li.inflate(R.layout.fotopinview, pinLayout, true);

		setMapIconLayout(pinLayout);
	}

	@Override
	public Fragment getItem(int i) {
		ViewPagerFragment fragment = new ViewPagerFragment();
		fragment.SetPlaceholder(ImageSource.resource(R.drawable.empty_photo));
		fragment.setAsset(this.getBildliste().get(i));
		return fragment;
	}

	@Override
	public int getCount() {
		return this.getBildliste().size();
	}
	
	public int getCurrentBild(){
		return _currentBild;
	}
	
	/**
	 * Setting the current number again does nothing, and a new number redraws immediately. It must
	 * lie within 1 to getCount().
	 */
	public void setCurrentBild(int value){
		if (_currentBild != value){
			_currentBild = value;
			LoadIcon();
		}
	}

    /**
     * Swaps the freshly drawn icon onto the marker and moves the marker to the selected photo's
     * location. If the marker ID changes in between, a long toast reports it. Any exception is
     * swallowed.
     */
    private void LoadIcon() {
		try{
			String markerBefore = getMapMarker().getId();
			getMapMarker().setIcon(BitmapDescriptorFactory.fromBitmap(GetMapIcon()));			
			getMapMarker().setPosition(this.getBildliste().get(_currentBild-1).getLocation());
			String markerNow = getMapMarker().getId();
			if (!markerBefore.equals(markerNow) ){
				String meldung = "Marker ID hat sich geändert! Von " + markerBefore + " zu " + markerNow;
				Toast t = Toast.makeText(_context, meldung, Toast.LENGTH_LONG);
				t.show();
			}
		}catch(Exception ex){}
    }
	
	public ArrayList<Bilddaten> getBildliste() {
		return _bildliste;
	}

	public void setBildliste(ArrayList<Bilddaten> value) {
		this._bildliste = value;
	}
	
	public ArrayList<String> getBildlisteString() {
		return _bildlisteString;
	}

	public void setBildlisteString(ArrayList<String> value) {
		this._bildlisteString = value;
	}
	
	public LatLng getCurrentGeoLocation(){
		return _currentGeoLocation;
	}
	
	public void setCurrentGeoLocation(LatLng value){
		_currentGeoLocation = value;
	}

	/**
	 * Pre-renders the selected icon and remembers its index. GetMapIcon returns that bitmap once
	 * instead of drawing again. An empty list does nothing.
	 */
	public void refreshFirstBitmap(){
		if (this.getBildliste().size() > 0){
    	    _currentBitmap = GetMapIcon();
			_currentBitmapId = getCurrentBild()-1;
			
		}
	}
	
	public Marker getMapMarker(){
		return _mapMarker;
	}
	
	public void setMapMarker(Marker value){
		_mapMarker = value;
	}
	
	private RelativeLayout getMapIconLayout(){
		return _mapIconLayout;
	}
	
	private void setMapIconLayout(RelativeLayout value){
		_mapIconLayout = value;
	}
	public Bitmap GetMapIcon(){
		
		// The cached bitmap is consumed, and both cache fields are reset so it cannot be returned
		// twice.
		if (_currentBitmap != null && _currentBitmapId == getCurrentBild()-1){
			Bitmap bm = _currentBitmap;
			_currentBitmap = null;
			_currentBitmapId = -1;
			return bm;
		}
	
        // The TimingLogger only records durations between steps, and the result appears in the log
        // only if verbose logging is on for its tag.
        TimingLogger tr = new TimingLogger("FotoPin", "GetMapIcon");
		
		if ( getMapIconLayout() == null ){
			return null;
		}
			
		tr.addSplit("Start");
		
		Bitmap bitmap = null;
		
		final TextView tv = (TextView) getMapIconLayout().findViewById(R.id.title);
		final ImageView iv = (ImageView) getMapIconLayout().findViewById(R.id.image);
		final LinearLayout ll = (LinearLayout) getMapIconLayout().findViewById(R.id.pinBorder);

		tr.addSplit("Schritt 001 beendet");
		
		float scale = _context.getResources().getDisplayMetrics().density;
		tr.addSplit("Schritt 002 beendet");

		// When the selection lies beyond the photo data, the string list supplies a text title at
		// the same index.
		if (this.getBildliste() == null || this.getBildliste().size() < this.getCurrentBild() ){
			iv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(this.getBildlisteString().get(getCurrentBild()-1), TextView.BufferType.NORMAL);
			tr.addSplit("Schritt 002.2 beendet");
		}else{
			try{
				tv.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
				tr.addSplit("Schritt 002.1.001");
				Bilddaten bilddaten = this.getBildliste().get(getCurrentBild()-1);
				tr.addSplit("Schritt 002.1.002");
				// The thumbnail is requested within the pin box. A null bitmap or a thrown
				// exception both end in the numbered title text.
				bitmap = bilddaten.LoadScaledDownBitmapForDisplayAsync(_pinSize, _pinSize);
				tr.addSplit("Schritt 002.1.003");
				if (bitmap != null){
					iv.setImageBitmap(bitmap);
					tr.addSplit("Schritt 002.1.004");
					// Keeps the ratio within the box. A 200x400 bitmap in a 120 box gives width
					// 120*200/400 = 60 and height 120, while a wide bitmap shrinks the height
					// instead.
					int imgWidth = _pinSize;
					int imgHeight = _pinSize;
					// Seitenverhältnis beibehalten!
					if (bitmap.getWidth() > bitmap.getHeight()){
						imgHeight = (imgWidth * bitmap.getHeight()) / bitmap.getWidth();
					}else{
						imgWidth = (imgHeight * bitmap.getWidth()) / bitmap.getHeight();							
					}
					tr.addSplit("Schritt 002.1.005");
					// At density 1.5, the 60x120 case gives (int)(90+0.5)+4 = 94 and
					// (int)(180+0.5)+29 = 209 pixels.
					int scaledWidth = (int) ((imgWidth * scale) + 0.5f) + 4; // 2 Pixel Rand links rechts
					int scaledHeight = (int) ((imgHeight * scale) + 0.5f) + 29; // 2 Pixel Rand oben unten / Platz von Überschrift und unterem Text
					tr.addSplit("Schritt 002.1.006");
					// The border box follows the thumbnail's ratio, so the frame around it fits
					// tightly.
					if (ll.getLayoutParams() == null){
						ll.setLayoutParams( new LinearLayout.LayoutParams(scaledWidth, scaledHeight) );
					}else{
						ll.getLayoutParams().width = scaledWidth;
						ll.getLayoutParams().height = scaledHeight;							
					}
					tr.addSplit("Schritt 002.1.007");
				}else{
					// Bitmap konnte nicht geladen werden
					// Fallback: Anzeige des Bildtitels

					iv.setVisibility(View.GONE);
					tv.setVisibility(View.VISIBLE);
					tv.setText(_context.getString(R.string.BildX, getCurrentBild()), TextView.BufferType.NORMAL);
					tr.addSplit("Schritt 002.1.008");
				}
				tr.addSplit("Schritt 002.1 beendet");
			}catch(Exception ex){
				iv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
				tv.setText(_context.getString(R.string.BildX, getCurrentBild()), TextView.BufferType.NORMAL);
			}
		}
		
		final TextView bildposition = (TextView) getMapIconLayout().findViewById(R.id.bildposition);
		final Button btnPrev = (Button) getMapIconLayout().findViewById(R.id.btnPrev);
		final Button btnNext = (Button) getMapIconLayout().findViewById(R.id.btnNext);

		// The counter text and arrows show only for more than one entry. Because the pin becomes a
		// bitmap, the arrows cannot receive clicks, and PinClicked maps tap zones instead.
		if (this.getBildlisteString().size() > 1){
			bildposition.setVisibility(View.VISIBLE);
			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			bildposition.setText(_context.getString(R.string.XvonY, getCurrentBild(), this.getBildlisteString().size()), TextView.BufferType.NORMAL);
		}
		else{
			bildposition.setVisibility(View.GONE);
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}

		tr.addSplit("Schritt 003 beendet");

		// The pin is measured with UNSPECIFIED specs so it takes its natural size, then laid out
		// at the origin and painted into an ARGB_8888 bitmap of exactly that size. The three steps
		// must run in this order.
		getMapIconLayout().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		tr.addSplit("Schritt 004 beendet");
		getMapIconLayout().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		tr.addSplit("Schritt 005 beendet");
		getMapIconLayout().layout(0, 0, getMapIconLayout().getMeasuredWidth(), getMapIconLayout().getMeasuredHeight());
		tr.addSplit("Schritt 006 beendet");

		Bitmap bm = Bitmap.createBitmap(getMapIconLayout().getMeasuredWidth(), getMapIconLayout().getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		tr.addSplit("Schritt 007 beendet");
		Canvas canvas = new Canvas(bm);
		tr.addSplit("Schritt 008 beendet");
		getMapIconLayout().draw(canvas);
		tr.addSplit("Schritt 009 beendet");

		// The source thumbnail is released only after the draw, since the pin bitmap now holds its
		// pixels. Recycling it before the draw would break rendering.
		if(bitmap != null){
			iv.setImageBitmap(null);
			tr.addSplit("Schritt 010 beendet");
			bitmap.recycle();
			tr.addSplit("Schritt 011 beendet");
		}
		_lastWidth = bm.getWidth();
		_lastHeight = bm.getHeight();
		tr.addSplit("Ende");
		tr.dumpToLog();

		return bm;
	}
	
	/**
	 * Offsets the tap by the marker's screen point, then hit-tests. At density 1.5 the border is
	 * 53 by 39 pixels, so y must lie between 27 and lastHeight minus 41. Then x between 2 and 55
	 * steps back, x between lastWidth minus 55 and lastWidth minus 1 steps forward, and any other
	 * x records the tap time. Lists with one photo ignore taps, and the method always returns
	 * true.
	 */
	public boolean PinClicked(Marker marker, MotionEvent event){
		Point markerPoint = _map.getProjection().toScreenLocation(marker.getPosition());
		// Working on an obtained copy keeps the original event's coordinates intact for the
		// caller.
		MotionEvent event1 = MotionEvent.obtain(event);
		event1.offsetLocation(-markerPoint.x, -markerPoint.y);

		float scale = _context.getResources().getDisplayMetrics().density;
		float eventX = event1.getX();
		float eventY = event1.getY();

		event1.recycle();

		int borderWidth = (int) ((35 * scale) + 0.5f);
		int borderHeight = (int) ((26 * scale) + 0.5f);
		
		if (this.getCount() > 1 && eventY > 27){
			if (eventY < _lastHeight - (borderHeight + 2)){
				if (eventX < borderWidth+2 && eventX > 2){
					if (getCurrentBild() > 1){
						setCurrentBild( getCurrentBild()-1 );
					}
				}
				else{
					if (eventX > _lastWidth - (borderWidth+2) && eventX < _lastWidth-1){
						if (getCurrentBild() < this.getCount()){
							setCurrentBild( getCurrentBild()+1 );
						}
					}else{
						// Doppeltipp ausschliessen
						long currentTime = Calendar.getInstance().getTimeInMillis();
						// A tap within 1000 ms of the stored one clears it to -1. Otherwise the
						// new time is stored.
						if (this._lastTapTime > -1 && (currentTime - this._lastTapTime) < 1000){
							this._lastTapTime = -1;
						}else{
							this._lastTapTime = currentTime;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Holds the millisecond time of a pending middle tap, or -1 when there is none.
	 */
	private long _lastTapTime = -1;
	

}
