/*
 * Checks the order the image list adapter keeps as images are added, its drag moves and swipe
 * removals, and that a list image that has a location makes getItemCount fail. Each test starts
 * with a new adapter; reihenfolge concatenates the file names of all rows.
 */
package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;

import de.evvodex.bilderkarte.android.models.Bilddaten;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BildDatenAdapterTest {
    private BildDatenAdapter adapter;

    @Before
    public void leer() {
        adapter = new BildDatenAdapter(RuntimeEnvironment.getApplication());
    }

    private Bilddaten bild(String name, Long datum) throws Exception {
        Bilddaten bild = new Bilddaten(new File(name));
        bild.setAufnahmedatum(datum == null ? null : new Date(datum));
        adapter.AddBild(bild);
        return bild;
    }

    private String reihenfolge() {
        StringBuilder namen = new StringBuilder();
        // Stops at the first position where GetItem returns null, so GetItem must answer null past
        // the end rather than throw.
        for (int i = 0; adapter.GetItem(i) != null; i++) namen.append(adapter.GetItem(i).getDateiname());
        return namen.toString();
    }

    @Test
    public void datierteNachDatumGleicheInAnkunftsfolgeUndatierteAmEnde() throws Exception {
        bild("u1", null);
        bild("c", 300L);
        bild("a", 100L);
        bild("u2", null);
        bild("b1", 200L);
        bild("b2", 200L);
        // Dated images come by ascending date, b1 and b2 with equal dates keep their adding order,
        // and the undated u1 and u2 follow last in adding order.
        assertEquals("ab1b2cu1u2", reihenfolge());
    }

    @Test
    public void verschiebenInBeideRichtungenUndWegwischen() throws Exception {
        bild("A", 1L);
        bild("B", 2L);
        bild("C", 3L);
        bild("D", 4L);
        assertTrue(adapter.OnItemMove(1, 3));
        assertEquals("ACDB", reihenfolge());
        // Moving from 3 to 0 shifts the rows in between down, so B ends in front of A, C and D; a
        // move is no swap.
        adapter.OnItemMove(3, 0);
        assertEquals("BACD", reihenfolge());
        // Position 4 lies past the last of four rows and changes nothing.
        adapter.OnItemDismiss(4);
        assertEquals("BACD", reihenfolge());
        adapter.OnItemDismiss(1);
        assertEquals("BCD", reihenfolge());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void bildMitGpsInDerListeIstEinFehler() throws Exception {
        // setLocation after AddBild leaves an image with GPS in the list; the expected exception
        // comes from getItemCount.
        bild("A", 1L).setLocation(new LatLng(51, 13));
        adapter.getItemCount();
    }
}
