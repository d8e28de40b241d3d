package de.evvodex.bilderkarte.android;

import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startZeigtAenderungenUndKarte() throws Exception {
        MainActivity app = TestHilfe.starteApp().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(app, "_map"));
    }
}
