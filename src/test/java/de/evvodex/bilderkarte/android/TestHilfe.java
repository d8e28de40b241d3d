package de.evvodex.bilderkarte.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.os.Looper;

import de.evvodex.bilderkarte.android.models.FotoPin;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Dictionary;

/**
 * Shared steps of the tests: photos written as the camera would, the app started as Android
 * starts it, and waiting until its background tasks and the main looper are done.
 */
final class TestHilfe {
    private static final ArrayDeque<Runnable> hintergrund = new ArrayDeque<>();

    private TestHilfe() {
    }

    /**
     * AsyncTasks are queued and run by warte(), one after another, so a test knows when they are
     * done and an exception in one fails the test instead of reaching ExceptionHandler.
     */
    static void hintergrundSammeln() {
        hintergrund.clear();
        ShadowPausedAsyncTask.overrideExecutor(hintergrund::add);
    }

    /** Runs the main looper and the queued background tasks until both are done. */
    static void warte() {
        Runnable aufgabe;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            aufgabe = hintergrund.poll();
            if (aufgabe != null) aufgabe.run();
        } while (aufgabe != null);
    }

    /**
     * Starts MainActivity, its background tasks still queued; ExceptionHandler, which would end the
     * JVM, is taken out again.
     */
    static ActivityController<MainActivity> starteAppOhneWarten() {
        hintergrundSammeln();
        Thread.UncaughtExceptionHandler vorher = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.setDefaultUncaughtExceptionHandler(vorher);
        return controller;
    }

    static ActivityController<MainActivity> starteApp() {
        ActivityController<MainActivity> controller = starteAppOhneWarten();
        warte();
        return controller;
    }

    /**
     * The preview's close button. Robolectric's Activity.onBackPressed only marks the activity
     * finished; Android calls its finish(), which hands the result back, so that is called here.
     */
    static void schliesse(PreviewActivity preview) {
        preview.ClosePictureViewClicked(null);
        preview.finish();
    }

    /** A JPEG of one colour, with, if given, a capture date and GPS EXIF. */
    static File foto(File ordner, String name, int farbe, String datum, Double lat, Double lng) throws Exception {
        ordner.mkdirs();
        File datei = new File(ordner, name);
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(farbe);
        try (FileOutputStream out = new FileOutputStream(datei)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(datei.getPath());
        if (datum != null) exif.setAttribute(ExifInterface.TAG_DATETIME, datum);
        if (lat != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Math.round(Math.abs(lat) * 1e6) + "/1000000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Math.round(Math.abs(lng) * 1e6) + "/1000000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
        }
        exif.saveAttributes();
        return datei;
    }

    /** The kept test photo with title, keywords, date and GPS, copied into the folder. */
    static File titelFoto(File ordner) throws Exception {
        ordner.mkdirs();
        File datei = new File(ordner, "titel.jpg");
        try (InputStream in = TestHilfe.class.getResourceAsStream("/fotos/titel.jpg")) {
            Files.copy(in, datei.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return datei;
    }

    @SuppressWarnings("unchecked")
    static Dictionary<String, FotoPin> pins(MainActivity app) {
        return (Dictionary<String, FotoPin>) ReflectionHelpers.getField(app, "_dicFotopins");
    }
}
