/*
 * Checks Bilddaten against real JPEG files written by TestHilfe: reading EXIF date, GPS, size,
 * title and tags, the file date as fallback, which locations count, degree-minute-second strings,
 * the area test, the sample size, and writing and removing GPS and title in the file. Native
 * graphics mode lets the files be encoded and decoded as real images.
 */
package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;


import de.evvodex.bilderkarte.android.models.Bilddaten;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BilddatenTest {
    private final File ordner = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bilder");

    @Test
    public void liestDatumGpsGroesseTitelUndMarkierungen() throws Exception {
        Bilddaten bild = new Bilddaten(TestHilfe.titelFoto(ordner));
        // The expected value is parsed with the EXIF date pattern in the default time zone, so it
        // equals the date Bilddaten reads from the tag.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2019:07:14 18:30:00"), bild.getAufnahmedatum());
        assertEquals(51.0519, bild.getLocation().latitude, 1e-5);
        assertEquals(13.7417, bild.getLocation().longitude, 1e-5);
        assertEquals(16, bild.getBreite());
        assertEquals(12, bild.getHoehe());
        assertEquals("Frauenkirche", bild.getTitel());
        assertEquals("Urlaub, Dresden", bild.getMarkierungen());
        assertEquals("titel.jpg", bild.getDateiname());
    }

    @Test
    public void ohneDatumstagGiltDasDateidatum() throws Exception {
        File datei = TestHilfe.foto(ordner, "ohne.jpg", 0xFF808080, null, null, null);
        assertTrue(datei.setLastModified(1_600_000_000_000L));
        Bilddaten bild = new Bilddaten(datei);
        // The 1000 ms tolerance allows for a modification time kept in whole seconds.
        assertEquals(1_600_000_000_000L, bild.getAufnahmedatum().getTime(), 1000);
        assertNull(bild.getLocation());
    }

    @Test
    public void gpsAmRandDerWeltZaehltNicht() throws Exception {
        // A latitude of 90 is rejected, while 0, 0 still counts as a location.
        assertNull(new Bilddaten(TestHilfe.foto(ordner, "pol.jpg", 0xFF808080, "2020:01:01 00:00:00", 90.0, 10.0)).getLocation());
        assertNotNull(new Bilddaten(TestHilfe.foto(ordner, "null.jpg", 0xFF808080, "2020:01:01 00:00:00", 0.0, 0.0)).getLocation());
    }

    @Test
    public void gradMinutenSekundenUndHalbkugeln() {
        // From -10.5078125 the sign is dropped: 10 degrees, 0.5078125 * 60 = 30.46875 gives 30
        // minutes, 0.46875 * 60 = 28.125 seconds written as 28125/1000; the hemisphere goes into
        // the ref.
        assertEquals("10/1,30/1,28125/1000,", Bilddaten.ConvertToDmsString(-10.5078125));
        // Zero counts as north and as east.
        assertEquals("N", Bilddaten.LatitudeRef(0));
        assertEquals("S", Bilddaten.LatitudeRef(-0.1));
        assertEquals("E", Bilddaten.LongitudeRef(0));
        assertEquals("W", Bilddaten.LongitudeRef(-0.1));
    }

    @Test
    public void imBereichSchliesstRaenderEin() throws Exception {
        Bilddaten bild = new Bilddaten(new File(ordner, "fehlt.jpg"));
        // The asserts read left and right as longitude 13 to 15 and top and bottom as latitude 50
        // to 52; (52, 13) on the edge lies inside, 52.01 and 15.01 lie outside.
        Rect bereich = new Rect(13, 50, 15, 52);
        // Without a location no area contains the image.
        assertFalse(bild.IsInRange(bereich));
        bild.setLocation(new LatLng(52, 13));
        assertTrue(bild.IsInRange(bereich));
        bild.setLocation(new LatLng(52.01, 14));
        assertFalse(bild.IsInRange(bereich));
        bild.setLocation(new LatLng(51, 15.01));
        assertFalse(bild.IsInRange(bereich));
    }

    @Test
    public void verkleinerungIstZweierpotenzUeberDemZiel() throws Exception {
        Bilddaten bild = new Bilddaten(new File(ordner, "fehlt.jpg"));
        bild.setBreite(4000);
        bild.setHoehe(3000);
        // For 4000x3000 and a 1000x1000 target, 2 gives 2000x1500 with both sides still at least
        // the target, while 4 would give a height of 750.
        assertEquals(2, bild.BerechneInSampleSize(1000, 1000));
        // A target equal to the image size needs no scaling.
        assertEquals(1, bild.BerechneInSampleSize(4000, 3000));

        // A camera photo (orientation normal) whose image data can no longer be decoded.
        File datei = TestHilfe.foto(ordner, "kaputt.jpg", 0xFF808080, "2020:01:01 00:00:00", null, null);
        ExifInterface exif = new ExifInterface(datei.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
        Bilddaten kaputt = new Bilddaten(datei);
        // The Bilddaten was built while the file was a readable JPEG; only the later decode fails,
        // and it must give null rather than throw.
        Files.write(datei.toPath(), "kein Bild".getBytes());
        assertNull(kaputt.LoadScaledDownBitmapForDisplayAsync(100, 100));
    }

    @Test
    public void gpsUndTitelSpeichernUndLoeschenInDerDatei() throws Exception {
        File datei = TestHilfe.foto(ordner, "s.jpg", 0xFF808080, "2020:01:01 00:00:00", null, null);
        Bilddaten bild = new Bilddaten(datei);
        // Without a location there is nothing to write, so SaveGps returns false.
        assertFalse(bild.SaveGps(null));
        bild.setLocation(new LatLng(-33.5, -70.25));
        assertTrue(bild.SaveGps(null));
        // A new Bilddaten reads the file again, which shows the values reached the EXIF data and
        // not only the object.
        LatLng gelesen = new Bilddaten(datei).getLocation();
        assertEquals(-33.5, gelesen.latitude, 1e-6);
        assertEquals(-70.25, gelesen.longitude, 1e-6);

        // DeleteGps clears both the object's location and the tags in the file.
        assertTrue(bild.DeleteGps(null));
        assertNull(bild.getLocation());
        assertNull(new Bilddaten(datei).getLocation());

        assertTrue(bild.SaveTitel(null, "Zwinger"));
        assertEquals("Zwinger", new ExifInterface(datei.getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
    }
}
