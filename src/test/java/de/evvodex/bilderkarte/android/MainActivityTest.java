/*
 * Drives MainActivity end to end under Robolectric: loading a folder through the system tree
 * picker, grouping images into pins, single and double taps on pins, the list of images without
 * GPS, preview round trips, address search, menu, saved settings and storage access on a second
 * volume. The setup writes five photos to the external "Bilder" folder, three with GPS and two
 * without, and most tests start through ladeOrdner. The tests read the app's state through the
 * private map field, the list's adapter and TestHilfe.pins.
 */
package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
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
import de.evvodex.bilderkarte.android.models.IContentFileDescriptor;
import de.evvodex.bilderkarte.android.steuerelemente.MapWrapperLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private File ordner;
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void fotos() throws Exception {
        // a and b lie about 0.0001 degrees apart and share a pin at the default zoom, c lies
        // further off; d without GPS is dated after e, which fixes their list order.
        ordner = new File(Environment.getExternalStorageDirectory(), "Bilder");
        TestHilfe.foto(ordner, "a.jpg", 0xFFFF0000, "2020:05:01 10:00:00", 51.0504, 13.7373);
        TestHilfe.foto(ordner, "b.jpg", 0xFF00FF00, "2020:05:02 10:00:00", 51.0505, 13.7374);
        TestHilfe.foto(ordner, "c.jpg", 0xFF0000FF, "2020:05:03 10:00:00", 51.2, 13.9);
        TestHilfe.foto(ordner, "d.jpg", 0xFFFFFF00, "2020:05:05 10:00:00", null, null);
        TestHilfe.foto(ordner, "e.jpg", 0xFF00FFFF, "2020:05:04 10:00:00", null, null);
    }

    /** Folder button, the system picker answers with the folder's tree URI, the app loads. */
    private MainActivity ladeOrdner() {
        controller = TestHilfe.starteApp();
        app = controller.get();
        waehleOrdner();
        // Loading follows the picker's result, so the pins and the list are only complete after
        // warte.
        TestHilfe.warte();
        return app;
    }

    private void waehleOrdner() {
        app.findViewById(R.id.btnBildordner).performClick();
        // The folder button starts ACTION_OPEN_DOCUMENT_TREE; the test answers it itself with a
        // tree URI.
        ShadowActivity.IntentForResult auswahl = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, auswahl.intent.getAction());
        // FileUtil.getFullPathFromTreeUri maps the document id "primary:Bilder" to the external
        // storage directory plus "Bilder", the folder filled in the setup.
        Intent antwort = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Bilder"));
        shadowOf(app).receiveResult(auswahl.intent, Activity.RESULT_OK, antwort);
    }

    private SharedPreferences einstellungen() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private GoogleMap karte() {
        return ReflectionHelpers.getField(app, "_map");
    }

    private BildDatenAdapter liste() {
        return (BildDatenAdapter) ((RecyclerView) app.findViewById(R.id.bildDatenView)).getAdapter();
    }

    private FotoPin pinMit(int anzahl) {
        // If several pins hold that many images, whichever the table enumerates first is taken.
        for (FotoPin pin : Collections.list(TestHilfe.pins(app).elements()))
            if (pin.getCount() == anzahl) return pin;
        throw new AssertionError("kein Pin mit " + anzahl + " Bildern");
    }

    /**
     * A tap on the map wrapper at a point of the marker's icon, as fractions of its size. The
     * camera centres the marker first, and the tap waits so that it is no double tap.
     */
    private void tippe(Marker marker, float x, float y) throws InterruptedException {
        // Keeps the current zoom so the grouping does not change before the tap.
        karte().moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), karte().getCameraPosition().zoom));
        TestHilfe.warte();
        Thread.sleep(600);
        Point p = karte().getProjection().toScreenLocation(marker.getPosition());
        // The fractions are scaled by the icon's pixel size, e.g. 0.9 of a 300 px wide icon lands
        // 270 px right of the marker's screen point.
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
        // In a new environment nothing is stored yet, so ChangeLog shows its dialog; its message
        // is checked for a word of the changelog text.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView aenderungen = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(aenderungen.getText().toString().contains("Pins"));
        LatLng ziel = karte().getCameraPosition().target;
        // Without a stored start position the camera opens at this default target and zoom 15.
        assertEquals(51.051558, ziel.latitude, 1e-6);
        assertEquals(13.7322555, ziel.longitude, 1e-6);
        assertEquals(15f, karte().getCameraPosition().zoom, 0f);

        // The second start in the same environment finds this version stored and shows no dialog.
        ShadowDialog.reset();
        TestHilfe.starteApp();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ordnerLadenSetztPinsInSichtUndListeNachDatum() {
        ladeOrdner();
        // a and b share one pin and c gets its own; d and e without GPS go to the list, e first as
        // it is dated earlier.
        assertEquals(2, TestHilfe.pins(app).size());
        assertEquals(2, pinMit(2).getCount());
        LatLngBounds sicht = karte().getProjection().getVisibleRegion().latLngBounds;
        assertTrue(sicht.contains(new LatLng(51.0504, 13.7373)));
        assertTrue(sicht.contains(new LatLng(51.2, 13.9)));
        assertEquals("e.jpg", liste().GetItem(0).getDateiname());
        assertEquals("d.jpg", liste().GetItem(1).getDateiname());
        assertEquals(View.VISIBLE, app.findViewById(R.id.bildDatenView).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.progress).getVisibility());
        ImageView vorschau = ((RecyclerView) app.findViewById(R.id.bildDatenView))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivBild);
        // The pixel check allows JPEG loss of up to 40 per channel from the colour e.jpg was
        // written with.
        int farbe = ((BitmapDrawable) vorschau.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Integer.toHexString(farbe), Color.red(farbe) < 40 && Color.green(farbe) > 215 && Color.blue(farbe) > 215);
    }

    @Test
    public void tippAufPfeilBlaettertUndHebtMarker() throws Exception {
        ladeOrdner();
        FotoPin pin = pinMit(2);
        Marker marker = pin.getMapMarker();
        // 0.9 of the width at mid height hits the right arrow zone and shows the pin's second
        // image.
        tippe(marker, 0.9f, 0.5f);
        assertEquals(2, pin.getCurrentBild());
        assertEquals(1f, marker.getAlpha(), 0f);
        // The tapped marker is drawn fully opaque and above all others, with a z index of the pin
        // count plus 10.
        assertEquals(TestHilfe.pins(app).size() + 10, marker.getZIndex(), 0f);
        // 0.1 of the width hits the left arrow zone and goes back to the first image.
        tippe(marker, 0.1f, 0.5f);
        assertEquals(1, pin.getCurrentBild());

        // A touch that goes to the shown info window of the marker steps nothing.
        ((MapWrapperLayout) app.findViewById(R.id.map_relative_layout)).SetMarkerWithInfoWindow(marker, new View(app));
        tippe(marker, 0.9f, 0.5f);
        assertEquals(1, pin.getCurrentBild());
    }

    @Test
    public void zoomUmMehrAlsEinHalbGruppiertNeu() {
        ladeOrdner();
        LatLng ziel = karte().getCameraPosition().target;
        float zoom = karte().getCameraPosition().zoom;
        FotoPin vorher = pinMit(2);
        // A change of 0.4 keeps the very same FotoPin objects; a change of 4 regroups all three
        // GPS images into one pin.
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
        // Each click toggles the list between GONE and VISIBLE.
        app.findViewById(R.id.btShowList).performClick();
        assertEquals(View.GONE, liste.getVisibility());
        app.findViewById(R.id.btShowList).performClick();
        assertEquals(View.VISIBLE, liste.getVisibility());
    }

    @Test
    public void doppeltippOeffnetVorschauDesPinsUndSchliessenGibtPositionZurueck() throws Exception {
        ladeOrdner();
        FotoPin pin = pinMit(2);
        // The first tap at the icon centre is outside the arrow zones; the DOWN that follows at
        // once at another point makes the double tap.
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
        // Pager index 1 comes back as image 2 of the pin, since getCurrentBild counts from 1.
        assertEquals(2, pin.getCurrentBild());
    }

    @Test
    public void tippAufListenbildOeffnetVorschau() {
        ladeOrdner();
        RecyclerView liste = app.findViewById(R.id.bildDatenView);
        // Row 1 is d.jpg; a tap on a list row opens the preview with that one file only.
        liste.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent vorschau = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Collections.singletonList(new File(ordner, "d.jpg").getPath()), vorschau.getStringArrayListExtra("Daten"));
    }

    @Test
    public void fortschrittErreichtHundertBeiMehrAlsHundertBildern() throws Exception {
        // With these 101 photos and the five of the setup the folder holds 106 images, and the bar
        // must still end at exactly 100.
        for (int i = 0; i < 101; i++)
            TestHilfe.foto(ordner, "f" + i + ".jpg", 0xFF808080, "2021:01:01 10:00:00", null, null);
        ladeOrdner();
        assertEquals(100, ((ProgressBar) app.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void ordnerWahlWaehrendDesLadensLaedtDenNeuenOrdner() {
        // starteAppOhneWarten leaves the start's loading unfinished; the folder chosen meanwhile
        // must be the one shown, giving the two pins of "Bilder".
        app = TestHilfe.starteAppOhneWarten().get();
        waehleOrdner();
        TestHilfe.warte();
        assertEquals(2, TestHilfe.pins(app).size());
    }

    @Test
    public void gpsLoeschenNimmtBildAusPinInDieListe() throws Exception {
        ladeOrdner();
        // The pin with a and b opens in the preview; the GPS data removed there is a.jpg's, as the
        // file check below shows.
        app.ShowPictureView(pinMit(2));
        Intent vorschau = shadowOf(app).getNextStartedActivityForResult().intent;
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, vorschau).setup().get();
        preview.findViewById(R.id.btDeleteGps).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal runs after the confirm dialog; warte lets it finish before the file is read
        // back.
        TestHilfe.warte();
        File a = new File(ordner, "a.jpg");
        assertNull(new Bilddaten(a).getLocation());
        // The delete button hides once the shown image has no GPS data.
        assertEquals(View.GONE, preview.findViewById(R.id.btDeleteGps).getVisibility());

        TestHilfe.schliesse(preview);
        shadowOf(app).receiveResult(vorschau, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        TestHilfe.warte();
        // After the result a.jpg leaves every pin and heads the list, before e and d, because it
        // is dated earliest.
        assertEquals(a.getPath(), liste().GetItem(0).getDatei().getPath());
        assertEquals(3, liste().getItemCount());
        for (FotoPin pin : Collections.list(TestHilfe.pins(app).elements()))
            for (Bilddaten bild : pin.getBildliste()) assertNotEquals("a.jpg", bild.getDateiname());
    }

    @Test
    public void listenbildAufDieKarteGezogenWirdPin() throws Exception {
        // With e.jpg gone, d.jpg is the only list row, so dropping it empties the list.
        new File(ordner, "e.jpg").delete();
        ladeOrdner();
        RecyclerView liste = app.findViewById(R.id.bildDatenView);
        View zeile = liste.findViewHolderForAdapterPosition(0).itemView;
        long t = SystemClock.uptimeMillis();
        liste.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, zeile.getLeft() + 10, zeile.getTop() + 10, 0));
        // Holding the DOWN for a second is a long press, which starts the drag and sets
        // wrapper.DragPoint in SimpleItemTouchHelperCallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        MapWrapperLayout wrapper = app.findViewById(R.id.map_relative_layout);
        File d = new File(ordner, "d.jpg");
        ClipData clip = ClipData.newPlainText("d.jpg", d.getAbsolutePath());
        wrapper.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        // The expected position subtracts DragPoint from the drop point, e.g. a drop at (150, 120)
        // with a touch point of (40, 30) is looked up at screen point (110, 90).
        LatLng ziel = karte().getProjection().fromScreenLocation(new Point(150 - wrapper.DragPoint.x, 120 - wrapper.DragPoint.y));
        wrapper.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(150).setY(120).setClipData(clip).setClipDescription(clip.getDescription()).build());
        TestHilfe.warte();

        LatLng gespeichert = new Bilddaten(d).getLocation();
        assertEquals(ziel.latitude, gespeichert.latitude, 1e-5);
        assertEquals(ziel.longitude, gespeichert.longitude, 1e-5);
        // d.jpg becomes a third pin, and the empty list and its button are hidden.
        assertEquals(3, TestHilfe.pins(app).size());
        assertEquals(0, this.liste().getItemCount());
        assertEquals(View.GONE, liste.getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.btShowList).getVisibility());
    }

    /** The host's geocoding service: two addresses, the second with a single address line. */
    @Implements(Geocoder.class)
    public static class Adressen {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address altmarkt = new Address(Locale.GERMANY);
            altmarkt.setAddressLine(0, "Altmarkt");
            altmarkt.setAddressLine(1, "01067 Dresden");
            altmarkt.setLatitude(51.0500);
            altmarkt.setLongitude(13.7390);
            Address theaterplatz = new Address(Locale.GERMANY);
            theaterplatz.setAddressLine(0, "Theaterplatz 1, 01067 Dresden");
            theaterplatz.setLatitude(51.0543);
            theaterplatz.setLongitude(13.7353);
            // subList keeps the answer within maxResults, at most the two addresses.
            return Arrays.asList(altmarkt, theaterplatz).subList(0, Math.min(2, maxResults));
        }
    }

    @Test
    @Config(shadows = Adressen.class)
    public void adresssucheSchlaegtVorUndBewegtDieKarte() {
        app = TestHilfe.starteApp().get();
        SearchView suche = app.findViewById(R.id.search);
        suche.setQuery("Dre", false);
        Cursor vorschlaege = suche.getSuggestionsAdapter().getCursor();
        assertEquals(2, vorschlaege.getCount());
        vorschlaege.moveToPosition(0);
        // Column 1 of the suggestion cursor joins an address's lines with ", ", while a single
        // line stays as it is.
        assertEquals("Altmarkt, 01067 Dresden", vorschlaege.getString(1));
        vorschlaege.moveToPosition(1);
        assertEquals("Theaterplatz 1, 01067 Dresden", vorschlaege.getString(1));

        vorschlaege.moveToPosition(0);
        AutoCompleteTextView feld = suche.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null));
        // Choosing suggestion 1 moves the camera to its coordinates and puts its text into the
        // query field.
        feld.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(51.0543, karte().getCameraPosition().target.latitude, 1e-9);
        assertEquals("Theaterplatz 1, 01067 Dresden", suche.getQuery().toString());

        // Submitting a query moves to the first address the geocoder returns.
        suche.setQuery("Altmarkt", true);
        assertEquals(51.0500, karte().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void menueWechseltKartentypUndHilfeZeigtZahlen() {
        ladeOrdner();
        app.findViewById(R.id.btMenu).performClick();
        ListView eintraege = (ListView) shadowOf(app.getApplication()).getLatestPopupWindow().getContentView();
        // Entry 1 of the menu popup is the satellite map type; the choice is stored under
        // "MapType" once the activity pauses.
        assertEquals("Satellit", ((MenuItem) eintraege.getItemAtPosition(1)).getTitle().toString());
        eintraege.performItemClick(null, 1, 1);
        TestHilfe.warte();
        controller.pause();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, einstellungen().getInt("MapType", 0));

        shadowOf(app).clickMenuItem(R.id.help);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The help text counts a, b and c with GPS and d and e without, and names the loaded
        // folder.
        assertTrue(info, info.contains("Bilder mit GPS-Daten: 3"));
        assertTrue(info, info.contains("Bilder ohne GPS-Daten: 2"));
        assertTrue(info, info.contains(ordner.getPath()));
    }

    @Test
    public void schiebereglerSetztMindestbildabstand() {
        controller = TestHilfe.starteApp();
        app = controller.get();
        ((SeekBar) app.findViewById(R.id.sbMindestbildabstand)).setProgress(50);
        assertEquals("Mindestbildabstand: 150", ((TextView) app.findViewById(R.id.tvMindestbildabstand)).getText().toString());
        controller.pause();
        // The slider position reaches the default SharedPreferences when the activity pauses,
        // stored as the 150 shown.
        assertEquals(150, einstellungen().getInt("Mindestbildabstand", 0));
    }

    @Test
    public void startpositionWirdGespeichertUndBeimNaechstenStartGeoeffnet() {
        app = TestHilfe.starteApp().get();
        karte().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.137, 11.575), 12));
        app.findViewById(R.id.btStartposition).performClick();
        // The button stores the camera target at once; the next start opens there with the stored
        // zoom.
        assertEquals(48.137f, einstellungen().getFloat("Latitude", 0), 1e-4f);

        app = TestHilfe.starteApp().get();
        assertEquals(48.137, karte().getCameraPosition().target.latitude, 1e-4);
        assertEquals(11.575, karte().getCameraPosition().target.longitude, 1e-4);
        assertEquals(12f, karte().getCameraPosition().zoom, 0f);
    }

    @Test
    public void einstellungenUeberlebenNeustart() {
        ladeOrdner();
        app.findViewById(R.id.btShowList).performClick();
        // Folder, pins and hidden list are restored by a new start after the old activity is
        // destroyed.
        controller.pause().stop().destroy();

        app = TestHilfe.starteApp().get();
        assertEquals(2, TestHilfe.pins(app).size());
        assertEquals(2, liste().getItemCount());
        assertEquals(View.GONE, app.findViewById(R.id.bildDatenView).getVisibility());
    }

    /**
     * The external storage documents provider, as far as the app asks it, for a second volume
     * "1A2B-3C4D" whose root is a folder of the test.
     */
    public static class SdKarte extends ContentProvider {
        /**
         * Folder that serves as the volume's root; set before the provider is registered.
         */
        static File wurzel;

        private static File datei(String dokument) {
            // Drops the volume part of a document id, e.g. "1A2B-3C4D:DCIM/notiz.txt" maps to
            // wurzel/DCIM/notiz.txt.
            return new File(wurzel, dokument.substring(dokument.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] spalten, String auswahl, String[] werte, String sortierung) {
            // In a children URI the path segments are tree, tree id, document, parent id and
            // children, so segment 3 is the parent document id.
            String eltern = uri.getPathSegments().get(3);
            MatrixCursor kinder = new MatrixCursor(spalten);
            // Answers only the lookup of one child by the name in werte[0]: one row when it
            // exists, none otherwise, so a missing folder on the way ends the search.
            if (new File(datei(eltern), werte[0]).exists()) kinder.addRow(new Object[]{werte[0], eltern + "/" + werte[0]});
            return kinder;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
            return ParcelFileDescriptor.open(datei(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(modus));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues werte) {
            return null;
        }

        @Override
        public int delete(Uri uri, String auswahl, String[] werte) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues werte, String auswahl, String[] auswahlWerte) {
            return 0;
        }
    }

    @Test
    public void speicherzugriffFragtErlaubnisUndSchreibtUeberDieFreigabe() throws Exception {
        StorageManager speicher = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(speicher).addStorageVolume(new StorageVolumeBuilder("1A2B-3C4D", new File("/storage/1A2B-3C4D"),
                "SD-Karte", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).build());
        controller = TestHilfe.starteApp();
        app = controller.get();
        ShadowActivity.PermissionsRequest anfrage = shadowOf(app).getLastRequestedPermission();
        // With a second, non-primary volume mounted, the first start asks for write permission
        // with request code 1.
        assertEquals(1, anfrage.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, anfrage.requestedPermissions);

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.onRequestPermissionsResult(1, anfrage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult zugriff = shadowOf(app).getNextStartedActivityForResult();
        // After the grant the app asks for tree access with request code 1717, answered with the
        // root tree of the whole volume.
        assertEquals(1717, zugriff.requestCode);
        Uri baum = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:");
        shadowOf(app).receiveResult(zugriff.intent, Activity.RESULT_OK, new Intent().setData(baum));
        // Coming back asks for no second access: the newest request is still the first start's.
        controller.pause().stop().restart().resume();
        TestHilfe.warte();
        assertEquals(1, shadowOf(app).getNextStartedActivityForResult().requestCode);

        SdKarte.wurzel = new File(app.getFilesDir(), "sd");
        File datei = new File(SdKarte.wurzel, "DCIM/notiz.txt");
        datei.getParentFile().mkdirs();
        Files.write(datei.toPath(), "alt".getBytes());
        // Registered under the external storage authority, so the app's document lookups reach
        // SdKarte.
        Robolectric.setupContentProvider(SdKarte.class, "com.android.externalstorage.documents");
        // getFileDescriptor resolves the /storage path through the granted tree, so writing to it
        // changes the file under wurzel.
        try (FileOutputStream aus = new FileOutputStream(app.getFileDescriptor("/storage/1A2B-3C4D/DCIM/notiz.txt"))) {
            aus.write("neu".getBytes());
        }
        assertEquals("neu", new String(Files.readAllBytes(datei.toPath())));

        FotoPin pin = new FotoPin(app, null, app.getSupportFragmentManager());
        pin.setBildliste(new ArrayList<>(Collections.singletonList(new Bilddaten(new File(ordner, "d.jpg")))));
        app.ShowPictureView(pin);
        Intent vorschau = shadowOf(app).getNextStartedActivityForResult().intent;
        // The preview receives the granted tree URI, so it can open files on the volume the same
        // way.
        assertEquals(Collections.singletonList(baum), vorschau.getParcelableArrayListExtra("ContentUri"));

        // Each descriptor is closed when the next one is opened, the last on destroy; a missing
        // folder on the way finds nothing.
        for (ActivityController<? extends Activity> quelle : Arrays.asList(controller, Robolectric.buildActivity(PreviewActivity.class, vorschau).setup())) {
            IContentFileDescriptor dateien = (IContentFileDescriptor) quelle.get();
            // The folder "Fehlt" does not exist on the volume, so no descriptor is returned.
            assertNull(dateien.getFileDescriptor("/storage/1A2B-3C4D/Fehlt/DCIM/notiz.txt"));
            FileDescriptor erster = dateien.getFileDescriptor("/storage/1A2B-3C4D/DCIM/notiz.txt");
            FileDescriptor zweiter = dateien.getFileDescriptor("/storage/1A2B-3C4D/DCIM/notiz.txt");
            // Opening the second descriptor closed the first.
            assertFalse(erster.valid());
            quelle.pause().stop().destroy();
            // Destroying the activity closes the last one.
            assertFalse(zweiter.valid());
        }
    }

    @Test
    public void gruppierungNimmtBilderNurUmDasErsteBildDesPinsAuf() throws Exception {
        controller = TestHilfe.starteApp();
        app = controller.get();
        LatLngBounds sicht = karte().getProjection().getVisibleRegion().latLngBounds;
        int hoehe = app.findViewById(R.id.map_relative_layout).getHeight();
        // Pixel height of a portrait pin icon, 120 dp plus the 29 px text line as in FotoPinTest;
        // abstand turns it into degrees of latitude at the current zoom.
        float pinPixel = 120 * app.getResources().getDisplayMetrics().density + 0.5f + 29;
        double abstand = (sicht.northeast.latitude - sicht.southwest.latitude) / hoehe * pinPixel;
        LatLng mitte = karte().getCameraPosition().target;
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        TestHilfe.foto(dcim, "1.jpg", 0xFFFF0000, "2020:05:01 10:00:00", mitte.latitude, mitte.longitude);
        TestHilfe.foto(dcim, "2.jpg", 0xFF00FF00, "2020:05:02 10:00:00", mitte.latitude + 0.6 * abstand, mitte.longitude);
        // The images lie 0, 0.6 and 1.2 icon heights north of the centre: 2 is near enough to 1 to
        // join its pin, while 3 is near 2 but not 1 and starts its own pin, since grouping
        // measures from a pin's first image.
        TestHilfe.foto(dcim, "3.jpg", 0xFF0000FF, "2020:05:03 10:00:00", mitte.latitude + 1.2 * abstand, mitte.longitude);

        // No folder was chosen, so the restart loads the public DCIM folder that now holds the
        // three photos.
        controller.pause().stop().restart();
        TestHilfe.warte();
        assertEquals(2, TestHilfe.pins(app).size());
        FotoPin zwei = pinMit(2);
        assertEquals("1.jpg", zwei.getBildliste().get(0).getDateiname());
        assertEquals("2.jpg", zwei.getBildliste().get(1).getDateiname());
        // The pin keeps the location of its first image.
        assertEquals(mitte.latitude, zwei.getCurrentGeoLocation().latitude, 1e-5);
        assertEquals("3.jpg", pinMit(1).getBildliste().get(0).getDateiname());
    }

    @Test
    public void wischenNimmtBildAusDerListe() {
        ladeOrdner();
        RecyclerView liste = app.findViewById(R.id.bildDatenView);
        View zeile = liste.findViewHolderForAdapterPosition(0).itemView;
        float x = zeile.getLeft() + 50;
        float y = zeile.getTop() + 50;
        long t = SystemClock.uptimeMillis();
        liste.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 20 px upward at 10 ms steps make a fast swipe of 200 px on the first row,
        // e.jpg.
        for (int i = 1; i <= 10; i++)
            liste.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        liste.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 200, 0));
        // Idling lets the swipe animation finish before the row count is read, which leaves only
        // d.jpg.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, liste().getItemCount());
        assertEquals("d.jpg", liste().GetItem(0).getDateiname());
    }
}
