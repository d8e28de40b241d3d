package de.evvodex.bilderkarte.android.hilfsklassen;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import de.evvodex.bilderkarte.android.BildDatenViewHolder;
import de.evvodex.bilderkarte.android.models.Bilddaten;

import java.lang.ref.WeakReference;

/**
 * Loads the thumbnail of a list row off the UI thread.
 */
public class BitmapWorkerTask extends AsyncTask<Bilddaten, Void, Bitmap> {
    private final WeakReference<BildDatenViewHolder> _holder;
    private final int _breite;
    private final int _hoehe;
    public Bilddaten data;

    public BitmapWorkerTask(BildDatenViewHolder holder, int breite, int hoehe) {
        _holder = new WeakReference<>(holder);
        _breite = breite;
        _hoehe = hoehe;
    }

    @Override
    protected Bitmap doInBackground(Bilddaten... params) {
        data = params[0];
        try {
            return data.LoadScaledDownBitmapForDisplayAsync(_breite, _hoehe);
        } catch (Exception e) {
            Log.e("BitmapWorkerTask", "Bild nicht geladen", e);
            return null;
        }
    }

    /**
     * The bitmap is shown only if the row still shows this task's placeholder, so a recycled row
     * never gets the image of the photo it showed before.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        BildDatenViewHolder holder = _holder.get();
        if (isCancelled() || bitmap == null || holder == null) return;
        ImageView imageView = holder.getIvBild();
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable && ((AsyncDrawable) drawable).GetBitmapWorkerTask() == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
