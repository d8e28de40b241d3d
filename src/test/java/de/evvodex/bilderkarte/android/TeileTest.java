/*
 * Robolectric tests for four separate parts, each driven through its public entry point.
 * ExceptionActivity is checked for showing its "error" extra. A FolderBrowser dialog is stepped
 * down and up through real folders before its chosen path is reported. BildDetailsAdapter is
 * checked for its rows, both alone and inside a scrolled ListView. FileUtil.getFullPathFromTreeUri
 * is checked for converting folder-picker tree URIs into file paths.
 */
package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.evvodex.bilderkarte.android.dialoge.FolderBrowser;
import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.models.FotoPin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The crash report, the folder browser, the detail rows and the picker's paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeileTest {

    @Test
    public void fehlerberichtWirdAngezeigt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExceptionActivity.class)
                .putExtra("error", "************ CAUSE OF ERROR ************");
        // The error text must appear unchanged in R.id.error.
        ExceptionActivity bericht = Robolectric.buildActivity(ExceptionActivity.class, intent).setup().get();
        assertEquals("************ CAUSE OF ERROR ************", ((TextView) bericht.findViewById(R.id.error)).getText().toString());
    }

    @Test
    public void ordnerauswahlSteigtAufUndAbUndMeldetDenOrdner() {
        File start = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bilder");
        // The folders are created as Urlaub then Arbeit, but the list is expected in alphabetical
        // order after "..".
        new File(start, "Urlaub").mkdirs();
        new File(start, "Arbeit").mkdirs();
        // A one-element array lets the anonymous listener store the result, because a captured
        // local must be effectively final.
        final String[] gewaehlt = new String[1];
        MainActivity app = TestHilfe.starteApp().get();
        new FolderBrowser(app, new FolderBrowser.ChosenDirectoryListener() {
            @Override
            public void onChosenDir(String chosenDir) {
                gewaehlt[0] = chosenDir;
            }
        }).chooseDirectory(start.getPath());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is located by walking its decor view tree.
        ListView liste = findeListe(dialog.getWindow().getDecorView());
        TextView titel = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(start.getPath(), titel.getText().toString());
        assertEquals(Arrays.asList("..", "Arbeit", "Urlaub"), Arrays.asList(liste.getItemAtPosition(0), liste.getItemAtPosition(1), liste.getItemAtPosition(2)));
        // Position 2 is Urlaub; clicking it descends, and the title then shows the new path.
        liste.performItemClick(null, 2, 2);
        assertEquals(new File(start, "Urlaub").getPath(), titel.getText().toString());
        // ".." goes back up to the start folder, and position 1 there is Arbeit, so Arbeit is the
        // folder confirmed.
        liste.performItemClick(null, 0, 0);
        liste.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits so that whatever the OK click triggers finishes before the reported path is
        // checked.
        TestHilfe.warte();
        // The listener receives the absolute path, not the path as given to chooseDirectory.
        assertEquals(new File(start, "Arbeit").getAbsolutePath(), gewaehlt[0]);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if there is none.
     */
    private static ListView findeListe(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView liste = findeListe(((ViewGroup) view).getChildAt(i));
                if (liste != null) return liste;
            }
        return null;
    }

    @Test
    public void detailzeilenZeigenDasAktuelleBildMitBearbeitbaremTitel() throws Exception {
        File ordner = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bilder");
        MainActivity app = TestHilfe.starteApp().get();
        FotoPin pin = new FotoPin(app, null, app.getSupportFragmentManager());
        // The pin holds a single photo, the one whose title and tags the rows are expected to
        // show.
        pin.setBildliste(new ArrayList<>(Collections.singletonList(new Bilddaten(TestHilfe.titelFoto(ordner)))));
        BildDetailsAdapter details = new BildDetailsAdapter(app);
        details.setPin(pin);
        FrameLayout eltern = new FrameLayout(app);
        // One photo gives four rows. Row 0 is the title with an editable field, and row 2 shows
        // the tags joined by ", ".
        assertEquals(4, details.getCount());
        View titel = details.getView(0, null, eltern);
        assertEquals("Titel", ((TextView) titel.findViewById(R.id.DetailsTitel)).getText().toString());
        assertEquals("Frauenkirche", ((EditText) titel.findViewById(R.id.DetailsTextEdit)).getText().toString());
        View markierungen = details.getView(2, null, eltern);
        assertEquals("Markierungen", ((TextView) markierungen.findViewById(R.id.DetailsTitel)).getText().toString());
        assertEquals("Urlaub, Dresden", ((TextView) markierungen.findViewById(R.id.DetailsText)).getText().toString());

        // In a list as high as the title row, scrolling that row away must not reuse it further down.
        ListView liste = new ListView(app);
        liste.setAdapter(details);
        int hoehe = 0;
        // The first pass, with height 2, only measures row 0. The second pass lays the list out 2
        // px taller than that row, and the row height is read again at that size.
        for (int i = 0; i < 2; i++) {
            liste.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(hoehe + 2, View.MeasureSpec.EXACTLY));
            liste.layout(0, 0, 400, hoehe + 2);
            hoehe = liste.getChildAt(0).getHeight();
        }
        // Scrolling one pixel past the title row's height moves it fully out of view, so row 1
        // becomes the first visible row.
        liste.scrollListBy(hoehe + 1);
        assertEquals(1, liste.getFirstVisiblePosition());
        // The newly shown last row must contain a DetailsText view, as display rows do.
        assertNotNull(liste.getChildAt(liste.getChildCount() - 1).findViewById(R.id.DetailsText));
    }

    @Test
    public void baumUriDesOrdnerwaehlersWirdDateipfad() {
        // "primary:" maps onto the external storage directory plus the given path.
        Uri primaer = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Urlaub");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Urlaub").getPath(),
                FileUtil.getFullPathFromTreeUri(primaer, RuntimeEnvironment.getApplication()));
        // An empty path after "primary:" gives the storage directory itself.
        Uri wurzel = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        assertEquals(Environment.getExternalStorageDirectory().getPath(), FileUtil.getFullPathFromTreeUri(wurzel, RuntimeEnvironment.getApplication()));
        // Any other volume id is expected to map to /storage/<id>/<path>.
        Uri karte = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:DCIM");
        assertEquals("/storage/1A2B-3C4D/DCIM", FileUtil.getFullPathFromTreeUri(karte, RuntimeEnvironment.getApplication()));
    }
}
