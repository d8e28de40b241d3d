package de.evvodex.bilderkarte.android.hilfsklassen;

/**
 * What SimpleItemTouchHelperCallback hands on: a row moved by dragging and a row swiped away.
 */
public interface ItemTouchHelperAdapter {
    boolean OnItemMove(int fromPosition, int toPosition);

    void OnItemDismiss(int position);
}
