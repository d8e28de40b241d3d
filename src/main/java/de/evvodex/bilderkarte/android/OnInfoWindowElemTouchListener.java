package de.evvodex.bilderkarte.android;

import android.view.View;

/**
 * Touch listener for an element of the marker info window, handed to BildInfoWindowAdapter.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
}
