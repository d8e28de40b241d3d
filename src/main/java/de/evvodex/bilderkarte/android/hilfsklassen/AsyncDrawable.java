package de.evvodex.bilderkarte.android.hilfsklassen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Shows the placeholder while its BitmapWorkerTask loads the real image, and remembers that task.
 */
public class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<BitmapWorkerTask> _bitmapWorkerTask;

    public AsyncDrawable(Resources res, Bitmap placeholder, BitmapWorkerTask bitmapWorkerTask) {
        super(res, placeholder);
        _bitmapWorkerTask = new WeakReference<>(bitmapWorkerTask);
    }

    public BitmapWorkerTask GetBitmapWorkerTask() {
        return _bitmapWorkerTask.get();
    }
}
