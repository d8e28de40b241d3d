/*
 * One pager page that shows a single picture in a zoomable SubsamplingScaleImageView. setAsset,
 * and SetPlaceholder if wanted, fill the fields before the view is built. onCreateView creates the
 * image view and, when no path was set, takes path and size from the saved bundle. It then loads
 * the image, using the known size and the placeholder only when both are available.
 * onSaveInstanceState writes path and size under the same three keys, so a recreated page can load
 * its picture again.
 */
package de.evvodex.bilderkarte.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.evvodex.bilderkarte.android.models.Bilddaten;

public class ViewPagerFragment extends Fragment {
    public void SetPlaceholder(ImageSource placeholder) {
        _placeholder = placeholder;
    }
    private ImageSource _placeholder;
    public void setAsset(Bilddaten b) {
        _filePath = b.getDatei().getAbsolutePath();
        _imageWidth = b.getBreite();
        _imageHeight = b.getHoehe();
    }
    /**
     * The picture's size from Bilddaten; a value of 0 or less means the size is not used and the
     * image loads without the placeholder.
     */
    private int _imageWidth;
    private int _imageHeight;
    private String _filePath;
    SubsamplingScaleImageView _im;

    /**
     * Keys shared by onSaveInstanceState and the restore in onCreateView.
     */
    private String BUNDLE_Pfad = "Dateipfad";
    private String BUNDLE_Breite = "Bildbreite";
    private String BUNDLE_Hoehe = "Bildhoehe";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.viewpagerpage, viewGroup, false);

        _im = new SubsamplingScaleImageView(getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _im.setLayoutParams(lp);
        // Turns the image as its EXIF orientation tag says.
        _im.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        layout.addView(_im);

        // The saved bundle is used only when setAsset did not run on this instance and all three
        // keys are present.
        if (bundle!= null && _filePath==null && bundle.containsKey(BUNDLE_Pfad) && bundle.containsKey(BUNDLE_Breite) && bundle.containsKey(BUNDLE_Hoehe)) {
            _filePath = bundle.getString(BUNDLE_Pfad);
            _imageWidth = bundle.getInt(BUNDLE_Breite);
            _imageHeight = bundle.getInt(BUNDLE_Hoehe);
        }

        if (_filePath != null && !_filePath.isEmpty()) {
            // The library needs the full image size before it can show a preview, so the
            // placeholder is only passed together with positive dimensions.
            if (_placeholder != null && _imageWidth > 0 && _imageHeight > 0) {
                _im.setImage(ImageSource.uri(_filePath).dimensions(_imageWidth, _imageHeight), _placeholder);
            } else {
                _im.setImage(ImageSource.uri(_filePath));
            }
        }
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // State is saved whenever an asset is set, also for a kept page whose view was destroyed.
        // The placeholder is never saved, so a recreated page loads without it.
        if (_filePath != null) {
            bundle.putString(BUNDLE_Pfad, _filePath);
            bundle.putInt(BUNDLE_Breite, _imageWidth);
            bundle.putInt(BUNDLE_Hoehe, _imageHeight);
        }
    }
}
