package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.models.FotoPin;
import de.evvodex.bilderkarte.android.steuerelemente.MapWrapperLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private File ordner;
    private MainActivity app;

    @Before
    public void fotos() throws Exception {
        ordner = new File(Environment.getExternalStorageDirectory(), "Bilder");
        TestHilfe.foto(ordner, "a.jpg", 0xFFFF0000, "2020:05:01 10:00:00", 51.0504, 13.7373);
        TestHilfe.foto(ordner, "b.jpg", 0xFF00FF00, "2020:05:02 10:00:00", 51.0505, 13.7374);
        TestHilfe.foto(ordner, "c.jpg", 0xFF0000FF, "2020:05:03 10:00:00", 51.2, 13.9);
        TestHilfe.foto(ordner, "d.jpg", 0xFFFFFF00, "2020:05:05 10:00:00", null, null);
        TestHilfe.foto(ordner, "e.jpg", 0xFF00FFFF, "2020:05:04 10:00:00", null, null);
    }

    /** Folder button, the system picker answers with the folder's tree URI, the app loads. */
    private MainActivity ladeOrdner() {
        app = TestHilfe.starteApp().get();
        waehleOrdner();
        TestHilfe.warte();
        return app;
    }

    private void waehleOrdner() {
        app.findViewById(R.id.btnBildordner).performClick();
        ShadowActivity.IntentForResult auswahl = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, auswahl.intent.getAction());
        Intent antwort = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Bilder"));
        shadowOf(app).receiveResult(auswahl.intent, Activity.RESULT_OK, antwort);
    }

    private GoogleMap karte() {
        return ReflectionHelpers.getField(app, "_map");
    }

    private BildDatenAdapter liste() {
        return (BildDatenAdapter) ((RecyclerView) app.findViewById(R.id.bildDatenView)).getAdapter();
    }

    private FotoPin pinMit(int anzahl) {
        for (FotoPin pin : Collections.list(TestHilfe.pins(app).elements()))
            if (pin.getCount() == anzahl) return pin;
        throw new AssertionError("kein Pin mit " + anzahl + " Bildern");
    }

    /**
     * A tap on the map wrapper at a point of the marker's icon, as fractions of its size. The
     * camera centres the marker first, and the tap waits so that it is no double tap.
     */
    private void tippe(Marker marker, float x, float y) throws InterruptedException {
        karte().moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), karte().getCameraPosition().zoom));
        TestHilfe.warte();
        Thread.sleep(600);
        Point p = karte().getProjection().toScreenLocation(marker.getPosition());
        int breite = marker.getIcon().getBitmap().getWidth();
        int hoehe = marker.getIcon().getBitmap().getHeight();
        View wrapper = app.findViewById(R.id.map_relative_layout);
        long t = SystemClock.uptimeMillis();
        for (int aktion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, aktion, p.x + x * breite, p.y + y * hoehe, 0));
        TestHilfe.warte();
    }

    @Test
    public void startZeigtAenderungenEinmalUndKarteAmStandardort() {
        app = TestHilfe.starteApp().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LatLng ziel = karte().getCameraPosition().target;
        assertEquals(51.051558, ziel.latitude, 1e-6);
        assertEquals(13.7322555, ziel.longitude, 1e-6);
        assertEquals(15f, karte().getCameraPosition().zoom, 0f);

        ShadowDialog.reset();
        TestHilfe.starteApp();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ordnerLadenSetztPinsInSichtUndListeNachDatum() {
        ladeOrdner();
        assertEquals(2, TestHilfe.pins(app).size());
        assertEquals(2, pinMit(2).getCount());
        LatLngBounds sicht = karte().getProjection().getVisibleRegion().latLngBounds;
        assertTrue(sicht.contains(new LatLng(51.0504, 13.7373)));
        assertTrue(sicht.contains(new LatLng(51.2, 13.9)));
        assertEquals("e.jpg", liste().GetItem(0).getDateiname());
        assertEquals("d.jpg", liste().GetItem(1).getDateiname());
        assertEquals(View.VISIBLE, app.findViewById(R.id.bildDatenView).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void tippAufPfeilBlaettertUndHebtMarker() throws Exception {
        ladeOrdner();
        FotoPin pin = pinMit(2);
        Marker marker = pin.getMapMarker();
        tippe(marker, 0.9f, 0.5f);
        assertEquals(2, pin.getCurrentBild());
        assertEquals(1f, marker.getAlpha(), 0f);
        assertEquals(TestHilfe.pins(app).size() + 10, marker.getZIndex(), 0f);
        tippe(marker, 0.1f, 0.5f);
        assertEquals(1, pin.getCurrentBild());
    }

    @Test
    public void zoomUmMehrAlsEinHalbGruppiertNeu() {
        ladeOrdner();
        LatLng ziel = karte().getCameraPosition().target;
        float zoom = karte().getCameraPosition().zoom;
        FotoPin vorher = pinMit(2);
        karte().moveCamera(CameraUpdateFactory.newLatLngZoom(ziel, zoom - 0.4f));
        TestHilfe.warte();
        assertSame(vorher, pinMit(2));

        karte().moveCamera(CameraUpdateFactory.newLatLngZoom(ziel, zoom - 4));
        TestHilfe.warte();
        assertEquals(1, TestHilfe.pins(app).size());
        assertEquals(3, pinMit(3).getCount());
    }

    @Test
    public void listenknopfZeigtUndVerbirgtListe() {
        ladeOrdner();
        View liste = app.findViewById(R.id.bildDatenView);
        app.findViewById(R.id.btShowList).performClick();
        assertEquals(View.GONE, liste.getVisibility());
        app.findViewById(R.id.btShowList).performClick();
        assertEquals(View.VISIBLE, liste.getVisibility());
    }

    @Test
    public void doppeltippOeffnetVorschauDesPinsUndSchliessenGibtPositionZurueck() throws Exception {
        ladeOrdner();
        FotoPin pin = pinMit(2);
        tippe(pin.getMapMarker(), 0.5f, 0.5f);
        View wrapper = app.findViewById(R.id.map_relative_layout);
        long t = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowActivity.IntentForResult vorschau = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(PreviewActivity.class.getName(), vorschau.intent.getComponent().getClassName());
        assertEquals(2, vorschau.intent.getStringArrayListExtra("Daten").size());
        assertEquals(1, vorschau.intent.getIntExtra("Position", 0));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, vorschau.intent).setup().get();
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(1);
        TestHilfe.schliesse(preview);
        shadowOf(app).receiveResult(vorschau.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(2, pin.getCurrentBild());
    }

    @Test
    public void tippAufListenbildOeffnetVorschau() {
        ladeOrdner();
        RecyclerView liste = app.findViewById(R.id.bildDatenView);
        liste.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent vorschau = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Collections.singletonList(new File(ordner, "d.jpg").getPath()), vorschau.getStringArrayListExtra("Daten"));
    }

    @Test
    public void fortschrittErreichtHundertBeiMehrAlsHundertBildern() throws Exception {
        for (int i = 0; i < 101; i++)
            TestHilfe.foto(ordner, "f" + i + ".jpg", 0xFF808080, "2021:01:01 10:00:00", null, null);
        ladeOrdner();
        assertEquals(100, ((ProgressBar) app.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void ordnerWahlWaehrendDesLadensLaedtDenNeuenOrdner() {
        app = TestHilfe.starteAppOhneWarten().get();
        waehleOrdner();
        TestHilfe.warte();
        assertEquals(2, TestHilfe.pins(app).size());
    }

    @Test
    public void gpsLoeschenNimmtBildAusPinInDieListe() throws Exception {
        ladeOrdner();
        app.ShowPictureView(pinMit(2));
        Intent vorschau = shadowOf(app).getNextStartedActivityForResult().intent;
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, vorschau).setup().get();
        preview.findViewById(R.id.btDeleteGps).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHilfe.warte();
        File a = new File(ordner, "a.jpg");
        assertNull(new Bilddaten(a).getLocation());
        assertEquals(View.GONE, preview.findViewById(R.id.btDeleteGps).getVisibility());

        TestHilfe.schliesse(preview);
        shadowOf(app).receiveResult(vorschau, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        TestHilfe.warte();
        assertEquals(a.getPath(), liste().GetItem(0).getDatei().getPath());
        assertEquals(3, liste().getItemCount());
        for (FotoPin pin : Collections.list(TestHilfe.pins(app).elements()))
            for (Bilddaten bild : pin.getBildliste()) assertNotEquals("a.jpg", bild.getDateiname());
    }

    @Test
    public void listenbildAufDieKarteGezogenWirdPin() throws Exception {
        new File(ordner, "e.jpg").delete();
        ladeOrdner();
        RecyclerView liste = app.findViewById(R.id.bildDatenView);
        View zeile = liste.findViewHolderForAdapterPosition(0).itemView;
        long t = SystemClock.uptimeMillis();
        liste.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, zeile.getLeft() + 10, zeile.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        MapWrapperLayout wrapper = app.findViewById(R.id.map_relative_layout);
        File d = new File(ordner, "d.jpg");
        ClipData clip = ClipData.newPlainText("d.jpg", d.getAbsolutePath());
        wrapper.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        LatLng ziel = karte().getProjection().fromScreenLocation(new Point(150 - wrapper.DragPoint.x, 120 - wrapper.DragPoint.y));
        wrapper.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(150).setY(120).setClipData(clip).setClipDescription(clip.getDescription()).build());
        TestHilfe.warte();

        LatLng gespeichert = new Bilddaten(d).getLocation();
        assertEquals(ziel.latitude, gespeichert.latitude, 1e-5);
        assertEquals(ziel.longitude, gespeichert.longitude, 1e-5);
        assertEquals(3, TestHilfe.pins(app).size());
        assertEquals(0, this.liste().getItemCount());
        assertEquals(View.GONE, liste.getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.btShowList).getVisibility());
    }
}
