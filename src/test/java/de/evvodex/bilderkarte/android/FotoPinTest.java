/*
 * Checks the map icon that FotoPin draws and how taps on that icon step through its images. Each
 * test uses the running MainActivity and its GoogleMap from the private "_map" field; pin builds a
 * FotoPin from a given number of blank JPEGs of one size, all at the same location.
 */
package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;


import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.models.FotoPin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoPinTest {
    private MainActivity app;
    private GoogleMap karte;
    private float dichte;

    @Before
    public void starte() {
        app = TestHilfe.starteApp().get();
        karte = ReflectionHelpers.getField(app, "_map");
        dichte = app.getResources().getDisplayMetrics().density;
    }

    /**
     * Bildliste and BildlisteString are filled side by side, so index i of both refers to the same
     * file.
     */
    private FotoPin pin(int breite, int hoehe, int anzahl) throws Exception {
        File ordner = app.getFilesDir();
        FotoPin pin = new FotoPin(app, karte, app.getSupportFragmentManager());
        pin.setBildliste(new ArrayList<>());
        pin.setBildlisteString(new ArrayList<>());
        for (int i = 0; i < anzahl; i++) {
            File datei = new File(ordner, "p" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888);
            try (FileOutputStream aus = new FileOutputStream(datei)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, aus);
            }
            Bilddaten bild = new Bilddaten(datei);
            bild.setLocation(new LatLng(51, 13));
            pin.getBildliste().add(bild);
            pin.getBildlisteString().add(datei.getPath());
        }
        return pin;
    }

    private int px(float dp) {
        // Converts dp to px with rounding to the nearest pixel, as the expected icon sizes are
        // computed.
        return (int) (dp * dichte + 0.5f);
    }

    @Test
    public void symbolBehaeltSeitenverhaeltnisMitRandUndTextzeile() throws Exception {
        Bitmap quer = pin(80, 60, 1).GetMapIcon();
        // An 80x60 image is drawn 120x90 dp; the icon adds 4 px in width and 29 px in height for
        // border and text line. A 60x80 image swaps the two sides.
        assertEquals(px(120) + 4, quer.getWidth());
        assertEquals(px(90) + 29, quer.getHeight());
        Bitmap hoch = pin(60, 80, 1).GetMapIcon();
        assertEquals(px(90) + 4, hoch.getWidth());
        assertEquals(px(120) + 29, hoch.getHeight());
    }

    @Test
    public void pfeilzonenBlaetternInnerhalbDerBilder() throws Exception {
        FotoPin pin = pin(80, 60, 3);
        Bitmap symbol = pin.GetMapIcon();
        // anchor(0, 0) puts the marker position at the icon's top-left corner, so the offsets
        // passed to tippe are icon coordinates.
        Marker marker = karte.addMarker(new MarkerOptions().position(new LatLng(51, 13))
                .icon(BitmapDescriptorFactory.fromBitmap(symbol)).anchor(0, 0));
        pin.setMapMarker(marker);
        int breite = symbol.getWidth();
        int hoehe = symbol.getHeight();
        // Vertical middle of the icon, where the arrow zones are hit.
        int mitte = hoehe / 2;

        // getCurrentBild counts from 1; a left tap on the first image stays at 1.
        tippe(pin, marker, 10, mitte);
        assertEquals(1, pin.getCurrentBild());
        tippe(pin, marker, breite - 10, mitte);
        tippe(pin, marker, breite - 10, mitte);
        assertEquals(3, pin.getCurrentBild());
        // On the last image a right tap stays at 3; stepping does not wrap around.
        tippe(pin, marker, breite - 10, mitte);
        assertEquals(3, pin.getCurrentBild());
        // The left edge near the top, the left edge at the text line and the centre are outside
        // the arrow zones and leave image 3 shown.
        tippe(pin, marker, 10, 20);
        tippe(pin, marker, 10, hoehe - px(26));
        tippe(pin, marker, breite / 2, mitte);
        assertEquals(3, pin.getCurrentBild());
        tippe(pin, marker, 10, mitte);
        assertEquals(2, pin.getCurrentBild());
    }

    private void tippe(FotoPin pin, Marker marker, int x, int y) {
        Point p = karte.getProjection().toScreenLocation(marker.getPosition());
        // Each tap reaches the pin as one ACTION_UP at screen coordinates; PinClicked returns true
        // for all of them, also for taps that step nothing.
        assertTrue(pin.PinClicked(marker, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x + x, p.y + y, 0)));
    }
}
