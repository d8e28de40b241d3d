package de.evvodex.bilderkarte.android.hilfsklassen;

import android.content.ClipData;
import android.graphics.Point;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.evvodex.bilderkarte.android.BildDatenAdapter;
import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.steuerelemente.MapWrapperLayout;

/**
 * Touch handling of the list of images without GPS data: a long press starts a drag, moves and
 * swipes go to the adapter. A drag also starts a system drag and drop of the row, so the image
 * can be dropped onto the map (MapWrapperLayout.onDrag).
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final BildDatenAdapter _adapter;
    private final MapWrapperLayout _mapWrapperLayout;

    public SimpleItemTouchHelperCallback(BildDatenAdapter adapter, MapWrapperLayout mapWrapperLayout) {
        _adapter = adapter;
        _mapWrapperLayout = mapWrapperLayout;
    }

    /**
     * The list scrolls horizontally or vertically depending on the window. ItemTouchHelper ignores
     * swipes along the scroll direction, so all directions can be allowed.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int richtungen = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(richtungen, richtungen);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return _adapter.OnItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        _adapter.OnItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * The ClipData text is the image's absolute path, by which MainActivity.MoveFotoToLocation
     * finds it. DragPoint is the shadow's touch point, which the drop point is corrected by.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState != ItemTouchHelper.ACTION_STATE_DRAG || viewHolder == null) return;
        Bilddaten bild = _adapter.GetItem(viewHolder.getAdapterPosition());
        if (bild == null) return;

        View view = viewHolder.itemView;
        ClipData clipData = ClipData.newPlainText(bild.getDateiname(), bild.getDatei().getAbsolutePath());
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
        Point shadowSize = new Point();
        Point touchPoint = new Point();
        shadow.onProvideShadowMetrics(shadowSize, touchPoint);
        _mapWrapperLayout.DragPoint = touchPoint;
        view.startDrag(clipData, shadow, null, 0);
    }
}
