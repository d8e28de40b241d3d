/*
 * Holds one recycled picture cell and caches its ImageView, found once by id, so binding does not
 * search the view tree again.
 */
package de.evvodex.bilderkarte.android;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class BildDatenViewHolder extends RecyclerView.ViewHolder {
    private ImageView _ivBild;

    public BildDatenViewHolder(View v) {
        super(v);
        setIvBild((ImageView)v.findViewById(R.id.ivBild));
    }

    public ImageView getIvBild() {
        return _ivBild;
    }

    private void setIvBild(ImageView value) {
        _ivBild = value;
    }

}
