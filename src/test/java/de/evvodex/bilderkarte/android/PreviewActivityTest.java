/*
 * Robolectric tests for PreviewActivity, each starting from an intent that lists two photo files
 * under the app's "Bilder" folder and carries a "Position" extra. The first test checks that the
 * name and detail fields follow the pager and that back steps the pager back. The second checks
 * that a detached ViewPagerFragment keeps its image across activity recreation. The third checks
 * where the detail panel sits in portrait and landscape.
 */
package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.evvodex.bilderkarte.android.models.Bilddaten;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    /**
     * Rebuilt before every test; starte launches with it, and the fragment test reads its first
     * path back.
     */
    private Intent intent;

    @Before
    public void fotos() throws Exception {
        File ordner = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bilder");
        File titel = TestHilfe.titelFoto(ordner);
        File zweites = TestHilfe.foto(ordner, "b.jpg", 0xFF00FF00, "2020:05:02 10:00:00", 51.0505, 13.7374);
        intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putStringArrayListExtra("Daten", new ArrayList<>(Arrays.asList(titel.getPath(), zweites.getPath())))
                .putExtra("Position", 1);
    }

    /**
     * Builds the activity with the shared intent and runs it through setup, placing
     * TestHilfe.hintergrundSammeln before it and TestHilfe.warte after it. Each call yields a new
     * activity, so the landscape half of the layout test gets its own instance.
     */
    private PreviewActivity starte() {
        TestHilfe.hintergrundSammeln();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        TestHilfe.warte();
        return preview;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, or NullPointerException if the view
     * is absent.
     */
    private String text(PreviewActivity preview, int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    @Test
    public void zeigtDetailsFolgtWischenUndBlaettertMitZurueck() {
        PreviewActivity preview = starte();
        assertEquals("titel.jpg", text(preview, R.id.imageName));
        assertEquals("Frauenkirche", text(preview, R.id.bilddetail_titel));
        assertEquals("Urlaub, Dresden", text(preview, R.id.bilddetail_markierung));
        // Only checks for "14", so the assertion holds for any date format that keeps that number.
        assertTrue(text(preview, R.id.bilddetail_datum).contains("14"));

        ViewPager pager = preview.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        assertEquals("b.jpg", text(preview, R.id.imageName));
        // The second photo is expected to have no title, so the title field must be cleared, not
        // left at "Frauenkirche".
        assertEquals("", text(preview, R.id.bilddetail_titel));
        // With the pager on page 1, back is expected to turn to page 0 and keep the activity open.
        preview.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("titel.jpg", text(preview, R.id.imageName));
    }

    @Test
    public void seiteOhneAnsichtBehaeltIhrBildBeimNeuaufbau() throws Exception {
        // A plain FragmentActivity hosts the page, so only ViewPagerFragment's own state handling
        // is tested.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        ViewPagerFragment seite = new ViewPagerFragment();
        seite.setAsset(new Bilddaten(new File(intent.getStringArrayListExtra("Daten").get(0))));
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, seite, "seite").commitNow();
        // Detaching removes the page's view but keeps the fragment, so recreate saves a page that
        // has no view.
        controller.get().getSupportFragmentManager().beginTransaction().detach(seite).commitNow();
        controller.recreate();
        FragmentManager fragmente = controller.get().getSupportFragmentManager();
        ViewPagerFragment neu = (ViewPagerFragment) fragmente.findFragmentByTag("seite");
        // Re-attaching builds a new view, and _im having an image shows the asset survived the
        // rebuild.
        fragmente.beginTransaction().attach(neu).commitNow();
        assertTrue(neu._im.hasImage());
    }

    @Test
    public void detailsUntenImSchmalenUndRechtsImBreitenFenster() {
        PreviewActivity schmal = starte();
        View fenster = schmal.findViewById(R.id.pictureView);
        View details = schmal.findViewById(R.id.scroll_bilddetailsView);
        float dichte = schmal.getResources().getDisplayMetrics().density;
        // Portrait: the panel ends at the window bottom, spans the full width and sits directly
        // under the pager. Its height is 100dp converted and rounded, e.g. density 2 gives
        // (int)(200 + 0.5) = 200 px.
        assertEquals(fenster.getHeight(), details.getBottom());
        assertEquals(fenster.getWidth(), details.getWidth());
        assertEquals((int) (100 * dichte + 0.5f), details.getHeight());
        assertEquals(details.getTop(), schmal.findViewById(R.id.pager).getBottom());
        assertEquals(2, ((GridLayout) schmal.findViewById(R.id.bilddetailsView)).getColumnCount());

        // Only activities started after this call get the landscape configuration.
        RuntimeEnvironment.setQualifiers("land");
        PreviewActivity breit = starte();
        fenster = breit.findViewById(R.id.pictureView);
        details = breit.findViewById(R.id.scroll_bilddetailsView);
        assertEquals(fenster.getWidth(), details.getRight());
        // Landscape width is 160dp, e.g. density 1.5 gives (int)(240 + 0.5) = 240 px, and the
        // detail grid drops to one column.
        assertEquals((int) (160 * dichte + 0.5f), details.getWidth());
        assertEquals(fenster.getHeight(), breit.findViewById(R.id.pager).getBottom());
        assertEquals(details.getLeft(), breit.findViewById(R.id.btDeleteGps).getRight());
        assertEquals(1, ((GridLayout) breit.findViewById(R.id.bilddetailsView)).getColumnCount());
    }
}
