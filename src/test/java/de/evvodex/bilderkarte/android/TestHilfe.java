package de.evvodex.bilderkarte.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.google.android.gms.maps.MapFragment;

import de.evvodex.bilderkarte.android.models.FotoPin;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Dictionary;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared steps of the tests: photos written as the camera would, the app started as Android
 * starts it, and waiting until its background tasks and the main looper are done.
 */
final class TestHilfe {
    private static final AtomicInteger offen = new AtomicInteger();
    private static volatile Throwable fehler;

    private TestHilfe() {
    }

    /**
     * AsyncTasks run one after another on a thread of the test's, so the test knows when they are
     * done; an exception there fails the test instead of reaching ExceptionHandler.
     */
    static void hintergrundZaehlen() {
        final ExecutorService thread = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            offen.incrementAndGet();
            thread.execute(() -> {
                try {
                    command.run();
                } catch (Throwable t) {
                    fehler = t;
                } finally {
                    offen.decrementAndGet();
                }
            });
        });
    }

    /** Idles the main looper until no background task is left. */
    static void warte() {
        long ende = System.nanoTime() + 30_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (offen.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (offen.get() == 0) break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.nanoTime() < ende);
        if (fehler != null) throw new AssertionError(fehler);
        if (offen.get() > 0) throw new AssertionError("Hintergrund nicht fertig");
    }

    /** Starts MainActivity; ExceptionHandler, which would end the JVM, is taken out again. */
    static ActivityController<MainActivity> starteApp() {
        hintergrundZaehlen();
        Thread.UncaughtExceptionHandler vorher = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.setDefaultUncaughtExceptionHandler(vorher);
        warte();
        return controller;
    }

    /** A JPEG of one colour, with a capture date and, if lat is given, GPS EXIF. */
    static File foto(File ordner, String name, int farbe, String datum, Double lat, Double lng) throws Exception {
        ordner.mkdirs();
        File datei = new File(ordner, name);
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(farbe);
        try (FileOutputStream out = new FileOutputStream(datei)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(datei.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, datum);
        if (lat != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Math.round(Math.abs(lat) * 1e6) + "/1000000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Math.round(Math.abs(lng) * 1e6) + "/1000000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
        }
        exif.saveAttributes();
        return datei;
    }

    @SuppressWarnings("unchecked")
    static Dictionary<String, FotoPin> pins(MainActivity app) {
        return (Dictionary<String, FotoPin>) ReflectionHelpers.getField(app, "_dicFotopins");
    }
}
