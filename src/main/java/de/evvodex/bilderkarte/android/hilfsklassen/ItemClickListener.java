package de.evvodex.bilderkarte.android.hilfsklassen;

import de.evvodex.bilderkarte.android.BildDatenAdapter;

/**
 * Receives a tap on a row of the image list.
 */
public interface ItemClickListener {
    void onItemClicked(BildDatenAdapter sender, int position);
}
