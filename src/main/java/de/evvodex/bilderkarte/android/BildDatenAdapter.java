/*
 * Keeps an in-memory list of picture records for a RecyclerView, ordered by capture date, and
 * loads each thumbnail through a BitmapWorkerTask. AddBild, RemoveItem, ClearBilder and the
 * touch-helper callbacks change bildListe and then send the matching fine-grained change
 * notification, so bound positions stay in step with the list. onBindViewHolder sizes each cell as
 * a square and attaches an AsyncDrawable that ties the cell to its task. CancelPotentialWork later
 * reads that link to skip or cancel a load when the view is recycled. Clicks reach every
 * registered ItemClickListener through OnClickItem.
 */
package de.evvodex.bilderkarte.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.evvodex.bilderkarte.android.hilfsklassen.AsyncDrawable;
import de.evvodex.bilderkarte.android.hilfsklassen.BitmapWorkerTask;
import de.evvodex.bilderkarte.android.hilfsklassen.ItemClickListener;
import de.evvodex.bilderkarte.android.hilfsklassen.ItemTouchHelperAdapter;
import de.evvodex.bilderkarte.android.models.Bilddaten;

import java.util.ArrayList;

public class BildDatenAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
    /**
     * Listeners are appended, never replaced, so registering the same one twice makes it fire
     * twice per click.
     */
    ArrayList<ItemClickListener> listeners = new ArrayList<>();
    private Context _context;
    private ArrayList<Bilddaten> bildListe;
    private boolean _isHorizontalList;
    /**
     * Decoded once in the constructor and shared by every cell's AsyncDrawable while its real
     * bitmap loads.
     */
    private Bitmap _placeholder;

    public BildDatenAdapter(Context context)
    {
        _context = context;
        bildListe = new ArrayList<>();
        _placeholder = BitmapFactory.decodeResource(_context.getResources(), R.drawable.empty_photo);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /**
     * Inserts after every leading record whose date is earlier or equal, stopping at the first
     * later or undated one; an undated record goes to the end. Example: dates [1, 3, 3, 5] and a
     * new 3 give posInsert 3, so it lands before the 5.
     */
    public void AddBild(Bilddaten data)
    {
        int posInsert;
        if (data.getAufnahmedatum() != null) {
            posInsert = 0;
            for (int i = 0; i < bildListe.size(); i++) {
                if (bildListe.get(i).getAufnahmedatum() != null)
                    if (bildListe.get(i).getAufnahmedatum().getTime() <= data.getAufnahmedatum().getTime())
                        posInsert++;
                    else
                        break;
                else
                    break;
            }
        }
        else
            posInsert = -1;

        if (posInsert < 0)
            posInsert = bildListe.size();

        bildListe.add(posInsert, data);
        this.notifyItemInserted(posInsert);
    }

    public void ClearBilder() {
        // The size is read before clearing because the removal notification needs the old count.
        int count = bildListe.size();
        bildListe.clear();
        this.notifyItemRangeRemoved(0,count);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bilddatenview, parent, false);
        final BildDatenViewHolder vh = new BildDatenViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, so it follows later moves and inserts;
                // RecyclerView reports -1 (NO_POSITION) while a layout update is pending.
                OnClickItem(vh.getAdapterPosition());
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        BildDatenViewHolder holder = (BildDatenViewHolder) viewHolder;
        // Get element from your dataset at this position and replace the
        // contents of the view with that element

        int breite = (int) ((100 * _context.getResources().getDisplayMetrics().density) + 0.5f);

        Bilddaten data = bildListe.get(position);
        holder.itemView.getLayoutParams().width = breite;
        holder.itemView.getLayoutParams().height = breite;

        // A false result means the cell is already loading this same record, so no second task is
        // started.
        if (BildDatenAdapter.CancelPotentialWork(data, holder))
        {
            BitmapWorkerTask task = new BitmapWorkerTask(holder, breite, breite);
            // The drawable shows the placeholder and also carries the task, so a later bind of
            // this holder can find and cancel it.
            AsyncDrawable asyncDrawable = new AsyncDrawable(_context.getResources(), _placeholder, task);
            holder.getIvBild().setImageDrawable(asyncDrawable);
            task.execute(data);
        }
    }

    /**
     * Cancels with interruption when the holder's task belongs to another record or has no record.
     * Returns true so the caller starts a fresh load, which also happens when no task is attached.
     */
    public static boolean CancelPotentialWork(Bilddaten data, BildDatenViewHolder holder) {
        BitmapWorkerTask bitmapWorkerTask = GetBitmapWorkerTask(holder);

        if (bitmapWorkerTask != null) {
            if ((bitmapWorkerTask.data == null) || (bitmapWorkerTask.data != data))
                    bitmapWorkerTask.cancel(true);
            else
                return false;
        }
        return true;
    }

    private static BitmapWorkerTask GetBitmapWorkerTask(BildDatenViewHolder holder) {
        if (holder != null)  {
            Drawable d = holder.getIvBild().getDrawable();
            // Uses an exact class match, so subclasses of AsyncDrawable are not recognised.
            if ((d != null) && (d.getClass().equals(AsyncDrawable.class))) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) holder.getIvBild().getDrawable();
                if (asyncDrawable != null)
                    return asyncDrawable.GetBitmapWorkerTask();
            }
        }
        return null;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Every listed record must have no location; a record that has one makes this throw
        // instead of returning a count.
        int anzahl = 0;
        for (int i = 0; i< bildListe.size(); i++) {
            if (bildListe.get(i).getLocation() == null)
                anzahl++;
            else
                throw new IndexOutOfBoundsException("In der Bildliste ohne GPS-Daten befindet sich ein Bild mit GPS-Daten: " +
                bildListe.get(i).getDateiname());
        }

        return anzahl;
    }

    void OnClickItem(int position)
    {
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onItemClicked(this, position);
            }
        }
    }

    public boolean getIsHorizontalList() {
        return _isHorizontalList;
    }
    public void setIsHorizontalList(boolean value) {
        if (_isHorizontalList != value)
        {
            _isHorizontalList = value;
            this.notifyDataSetChanged();
        }
    }

    public Bilddaten GetItem(int position)
    {
        // Positions at or past the end give null instead of an exception.
        if (bildListe.size() > position)
            return bildListe.get(position);

        return null;
    }

    public Bilddaten GetItem(String filename) {
        for (int i = 0; i< bildListe.size(); i++) {
            Bilddaten item = bildListe.get(i);
            // Needs an exact absolute-path string match; the first matching record wins.
            if (item.getDatei().getAbsolutePath().equals(filename))
                return item;
        }
        return null;
    }

    public void RemoveItem(Bilddaten value)
    {
        // Only the first equal element is removed.
        int index = bildListe.indexOf(value);
        if (index > -1) {
            bildListe.remove(index);
            this.notifyItemRemoved(index);
        }
    }

    @Override
    public boolean OnItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps, so the items in between shift by one. Example:
        // [A,B,C,D] moved from 1 to 3 becomes [A,C,D,B], followed by a single move notification.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Bilddaten item = bildListe.get(i);
                bildListe.remove(i);
                bildListe.add(i + 1, item);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Bilddaten item = bildListe.get(i);
                bildListe.remove(i);
                bildListe.add(i - 1, item);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void OnItemDismiss(int position) {
        // An out-of-range position is ignored and sends no notification.
        if (bildListe.size() > position) {
            bildListe.remove(position);
            notifyItemRemoved(position);
        }
    }

}
