package de.evvodex.bilderkarte.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start (not part of the normal test run): MainActivity in Robolectric, the host, on the
 * photo folder given as -Dfotos=FOLDER. The host's part: the folder's files go into the external
 * storage, the folder button is tapped, the folder picker's answer is a tree URI of the external
 * storage documents provider. The screen is written to target/bilderkarte.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        File quelle = new File(System.getProperty("fotos"));
        File ordner = new File(Environment.getExternalStorageDirectory(), quelle.getName());
        ordner.mkdirs();
        for (File datei : quelle.listFiles()) {
            if (datei.isFile()) Files.copy(datei.toPath(), new File(ordner, datei.getName()).toPath());
        }

        MainActivity app = TestHilfe.starteApp().get();
        app.findViewById(R.id.btnBildordner).performClick();
        ShadowActivity.IntentForResult auswahl = shadowOf(app).getNextStartedActivityForResult();
        Intent antwort = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:" + quelle.getName()));
        shadowOf(app).receiveResult(auswahl.intent, Activity.RESULT_OK, antwort);
        TestHilfe.warte();

        View bildschirm = app.getWindow().getDecorView();
        Bitmap bild = Bitmap.createBitmap(bildschirm.getWidth(), bildschirm.getHeight(), Bitmap.Config.ARGB_8888);
        bildschirm.draw(new Canvas(bild));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/bilderkarte.png")) {
            bild.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
