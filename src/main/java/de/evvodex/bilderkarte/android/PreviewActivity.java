/*
 * Full-screen picture viewer. onCreate reads file paths ("Daten"), content tree URIs
 * ("ContentUri") and a start "Position" from the intent, wraps each readable file as Bilddaten in
 * a FotoPin pager adapter, and shows the chosen picture's name, details and a GPS-delete button.
 * Each page change updates _pos and reloads the details panel. A layout listener moves that panel
 * between a right-hand column in landscape and a two-column strip at the bottom in portrait.
 * Confirmed GPS deletions are collected and handed back by finish together with _pos+1.
 * getFileDescriptor resolves a file path through the tree URIs and keeps the opened descriptor in
 * _pfd.
 */
package de.evvodex.bilderkarte.android;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.models.FotoPin;
import de.evvodex.bilderkarte.android.models.IContentFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends AppCompatActivity implements IContentFileDescriptor
{
    /**
     * Tree URIs from the "ContentUri" extra, tried in order by getFileDescriptor; while the list
     * is empty, getFileDescriptor returns null at once.
     */
    private ArrayList<Uri> _uris = new ArrayList<>();
    /**
     * Owner of the descriptor getFileDescriptor handed out last. It is closed when the next one is
     * opened, or on destroy.
     */
    private ParcelFileDescriptor _pfd;
    private ViewPager _pager;
    private ScrollView _scroll_bilddetailsView;
    private GridLayout _bilddetailsGrid;
    /**
     * Index of the last selected pager page. The GPS-delete handlers use it to pick the picture,
     * and finish returns it plus one.
     */
    private int _pos;
    private RelativeLayout _mainWindow;
    private TextView _bilddetailsTitel;
    private TextView _bilddetailsDatum;
    private TextView _bilddetailsMarkierung;
    private TextView _bilddetailsFaces;
    /**
     * Null until the first layout pass, so that pass always applies one arrangement; afterwards
     * true means the window is wider than tall.
     */
    private Boolean _currentStateBreit=null;
    /**
     * Set by LoadBilddetails to the picture whose details are shown, and set back to null by
     * SaveBilddetails.
     */
    private Bilddaten _currenBild=null;
    private TextView _tvImageName;
    private ImageButton _btDeleteGps;
    /**
     * Paths of pictures whose GPS data was removed in this session, returned under "DeletedGPS".
     */
    private ArrayList<String> _deleteGpsFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        _deleteGpsFiles = new ArrayList<>();

        _mainWindow = (RelativeLayout)findViewById(R.id.pictureView);
        // Every layout change is forwarded, but Window_LayoutChange only rearranges when the
        // wide/narrow state flips.
        _mainWindow.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Window_LayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
        });

        _pager = (ViewPager)findViewById(R.id.pager);
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                    pager_PageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        _scroll_bilddetailsView = (ScrollView)findViewById(R.id.scroll_bilddetailsView);
        _bilddetailsGrid = (GridLayout)findViewById(R.id.bilddetailsView);
        _bilddetailsTitel = (TextView) findViewById(R.id.bilddetail_titel);
        _bilddetailsDatum = (TextView) findViewById(R.id.bilddetail_datum);
        _bilddetailsMarkierung = (TextView) findViewById(R.id.bilddetail_markierung);
        _bilddetailsFaces = (TextView) findViewById(R.id.bilddetail_face);
        _tvImageName = (TextView)findViewById(R.id.imageName);
        _btDeleteGps = (ImageButton) findViewById(R.id.btDeleteGps);

        // "Daten" carries plain file paths, "ContentUri" the tree URIs used later for write
        // access, and "Position" the start picture, which defaults to 0.
        ArrayList<String> filenames = getIntent().getExtras().getStringArrayList("Daten");
        ArrayList<Uri> contentUris = getIntent().getParcelableArrayListExtra("ContentUri");
        Bundle bundle = getIntent().getExtras();
        int index = bundle.getInt("Position",0);

        FotoPin fp = new FotoPin(_mainWindow.getContext(), null, getSupportFragmentManager());
        ArrayList<Bilddaten> files = new ArrayList<Bilddaten>();
        // Without "Daten" the list stays empty. A path whose Bilddaten constructor throws
        // IOException is only logged and skipped, so list positions can differ from those of the
        // passed names.
        if (filenames != null) {
            for (String filename : filenames) {
                try {
                    Bilddaten b = new Bilddaten(new File(filename));
                    files.add(b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        fp.setBildliste(files);
        fp.setCurrentBild(index);
        // Without "ContentUri" the empty default list is kept.
        if (contentUris != null) _uris = contentUris;
        _pager.setAdapter(fp);
        // The adapter's current picture number is used one lower as the pager and list index, so a
        // current picture of 3 opens page 2; finish reverses this with _pos+1.
        _pager.setCurrentItem(fp.getCurrentBild()-1, false);
        Bilddaten b = fp.getBildliste().get(fp.getCurrentBild()-1);
        _tvImageName.setText(b.getDateiname());
        // The GPS-delete button is shown only for pictures that have a location.
        _btDeleteGps.setVisibility((b.getLocation()==null)?View.GONE:View.VISIBLE);
        LoadBilddetails(b);
    }

    @Override
    public void finish() {
        // The result is sent with RESULT_OK on every finish, also when no GPS data was deleted, in
        // which case "DeletedGPS" holds an empty list.
        Intent data = new Intent();
        data.putExtra("Position", _pos+1);
        data.putExtra("DeletedGPS", _deleteGpsFiles);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private void Window_LayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Wide means width greater than height; a square view counts as narrow.
        boolean isBreit = (view.getWidth() > view.getHeight());
        // Runs on the first layout and after each flip, such as a rotation, but not for a resize
        // that keeps the same shape.
        if (_currentStateBreit == null || isBreit != _currentStateBreit) {
            _currentStateBreit = isBreit;
            // The density converts dp to pixels; adding 0.5 before the int cast rounds, so 160 dp
            // at density 2.0 gives 320.5 and then 320 px.
            float scale = _mainWindow.getContext().getResources().getDisplayMetrics().density;
            // The side-panel arrangement is used only from API 17 on; on older versions even a
            // wide window takes the bottom-strip branch.
            if (isBreit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_scroll_bilddetailsView.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                } else {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                rlp.width = (int) (160 * scale + 0.5f);
                rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                _scroll_bilddetailsView.setLayoutParams(rlp);

                // In the single-column layout each grid child gets its own row i in column 0,
                // filling the width with weight 1, so the details stack vertically.
                _bilddetailsGrid.setRowCount(4);
                int index = _bilddetailsGrid.getChildCount();
                for (int i = 0; i < index; i++) {
                    View v = _bilddetailsGrid.getChildAt(i);
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    lp.columnSpec = GridLayout.spec(0, 1, GridLayout.FILL, 1f);
                    lp.rowSpec = GridLayout.spec(i);
                    lp.setGravity(Gravity.FILL);
                    v.setLayoutParams(lp);
                }
                _bilddetailsGrid.setColumnCount(1);


                // The pager no longer sits above the panel, so it can use the full height beside
                // it.
                rlp = (RelativeLayout.LayoutParams)_pager.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.removeRule(RelativeLayout.ABOVE);
                } else {
                    rlp.addRule(RelativeLayout.ABOVE, 0);
                }
                _pager.setLayoutParams(rlp);

                // The delete button leaves the parent's end edge and sits just left of the side
                // panel, so the panel does not cover it.
                rlp = (RelativeLayout.LayoutParams) _btDeleteGps.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                } else {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                }
                rlp.addRule(RelativeLayout.LEFT_OF, R.id.scroll_bilddetailsView);
                _btDeleteGps.setLayoutParams(rlp);


            } else {
                // Portrait: the panel is anchored to the bottom at full width and 100 dp tall, for
                // example 300 px at density 3.0.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_scroll_bilddetailsView.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    rlp.removeRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rlp.height = (int)(100 * scale + 0.5f);
                _scroll_bilddetailsView.setLayoutParams(rlp);

                // Children are placed row by row in two columns: child 0 goes to (0,0), 1 to
                // (0,1), 2 to (1,0) and 3 to (1,1). Width 0 with weight 1 makes both columns share
                // the width equally.
                _bilddetailsGrid.setColumnCount(2);
                int index = _bilddetailsGrid.getChildCount();
                int column = 0;
                int row = 0;
                for (int i = 0; i < index; i++) {
                    View v = _bilddetailsGrid.getChildAt(i);
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    lp.columnSpec = GridLayout.spec(column, 1, GridLayout.FILL, 1f);
                    lp.rowSpec = GridLayout.spec(row);
                    lp.width=0;
                    lp.setGravity(Gravity.FILL);
                    v.setLayoutParams(lp);
                    if (column < 1) {
                        column++;
                    } else {
                        column=0;
                        row++;
                    }
                }
                _bilddetailsGrid.setRowCount(2);

                // The pager is placed above the bottom panel again, and any start-of rule is
                // dropped.
                rlp = (RelativeLayout.LayoutParams)_pager.getLayoutParams();
                rlp.addRule(RelativeLayout.ABOVE, R.id.scroll_bilddetailsView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.removeRule(RelativeLayout.START_OF);
                } else {
                    rlp.addRule(RelativeLayout.LEFT_OF, 0);
                }
                _pager.setLayoutParams(rlp);

                // The delete button goes back to the parent's end edge, since the panel no longer
                // occupies that side.
                rlp = (RelativeLayout.LayoutParams) _btDeleteGps.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.removeRule(RelativeLayout.START_OF);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                } else {
                    rlp.addRule(RelativeLayout.LEFT_OF, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                _btDeleteGps.setLayoutParams(rlp);
            }
        }
    }

    private void pager_PageSelected(int position) {
        // Must be stored before anything else, because the delete handlers and finish read _pos.
        _pos = position;
        SaveBilddetails();
        // The pager position doubles as the index into the adapter's picture list.
        Bilddaten b = ((FotoPin)_pager.getAdapter()).getBildliste().get(position);
        _tvImageName.setText(b.getDateiname());
        _btDeleteGps.setVisibility((b.getLocation()==null)?View.GONE:View.VISIBLE);
        LoadBilddetails(b);
    }

    @Override
    public void onBackPressed() {
        // Back steps one page toward the first picture with animation; only on page 0 does it
        // close the viewer through the normal back handling.
        if (_mainWindow != null && _pager != null) {
            if (_pager.getCurrentItem() == 0) {
                ClosePictureViewClicked(null);
            } else {
                _pager.setCurrentItem(_pager.getCurrentItem() - 1, true);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases the descriptor that getFileDescriptor handed out last, if any.
            if (_pfd != null) _pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public FileDescriptor getFileDescriptor(String file) {
        try {
            // Each tree URI is tried in order, and the first one under which the whole path
            // resolves is opened read-write. The previous descriptor is closed first, so a
            // FileDescriptor from an earlier call stops being valid. A failed resolution or open
            // is logged and gives null, as does a path that no URI resolves.
            if (_uris.size() == 0) return null;
            for (int i=0;i<_uris.size();i++) {
                Uri uri = getUriFromFile(file, getContentResolver(), _uris.get(i));
                if (uri != null) {
                    if (_pfd != null) _pfd.close();
                    _pfd = getContentResolver().openFileDescriptor(uri, "rw");
                    return _pfd.getFileDescriptor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Walks the document tree below the given tree URI along the relative path of the file
    public static Uri getUriFromFile(String filePath, ContentResolver resolver, Uri uri) {
        // The last path segment of the tree URI, minus its final character, is searched for in
        // filePath followed by "/", and the rest of the path after it becomes the relative path.
        // For example, a trimmed segment "Bilder" and the path "/sd/Bilder/Urlaub/a.jpg" give the
        // segments "Urlaub" and "a.jpg".
        List<String> segments = uri.getPathSegments();
        String parent = segments.get(segments.size()-1);
        parent = parent.substring(0,parent.length()-1);
        String relPath = filePath.substring(filePath.indexOf(parent+"/")+parent.length()+1);
        String[] segs = relPath.split("/");
        // The search starts at the tree's root document; each matched segment's document ID
        // becomes the parent for the next query.
        String lastdoc = DocumentsContract.getTreeDocumentId(uri);
        Uri docUri = uri;
        boolean found = false;
        for (int i=0; i<segs.length; i++) {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(docUri, lastdoc);
            // The display name is passed as a selection, but the loop below still compares every
            // returned name itself, ignoring case, because a provider may return children that do
            // not match it.
            Cursor c = resolver.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID}, DocumentsContract.Document.COLUMN_DISPLAY_NAME+"=?", new String[]{segs[i]}, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            // An unmatched segment ends the search, so found is false.
            found = false;
            try {
                while (c != null && c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    if (name.equalsIgnoreCase(segs[i])) {
                        String docId = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        lastdoc = docId;
                        docUri = DocumentsContract.buildDocumentUriUsingTree(docUri, docId);
                        found = true;
                        break;
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            if (!found) break;
        }
        // On success this is the document URI of the last segment, i.e. the file itself.
        if (found) return docUri;
        else return null;
    }

    private void LoadBilddetails(Bilddaten b) {
        // Clears the previous picture reference before the new details are shown.
        SaveBilddetails();
        _bilddetailsTitel.setText(b.getTitel());
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // A missing capture date shows the "unknown" string; otherwise the locale's date and time
        // formats are joined with a space.
        _bilddetailsDatum.setText(b.getAufnahmedatum()==null?getString(R.string.unbekannt):dateFormat.format(b.getAufnahmedatum())+" "+timeFormat.format(b.getAufnahmedatum()));
        _bilddetailsMarkierung.setText(b.getMarkierungen());
        _bilddetailsFaces.setText(b.getPersonenText());

        _currenBild = b;
    }
    private void SaveBilddetails() {
        // Only drops the reference to the shown picture; no picture data is changed here.
        if (_currenBild != null) {
            _currenBild=null;
        }
    }

    public void ClosePictureViewClicked(View v) {
        SaveBilddetails();
        // The adapter is detached before leaving; the base back handling then finishes the
        // activity, which sets the result.
        _pager.setAdapter(null);
        super.onBackPressed();

    }

    public void DeleteGpsClicked(View v) {
        FotoPin fp = ((FotoPin) _pager.getAdapter());
        // Uses the page last reported as selected, which is the one whose button is visible.
        Bilddaten b = fp.getBildliste().get(_pos);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.GpsDatenVonBildXloeschen, "'"+b.getDateiname()+"'"));
        builder.setTitle(getString(R.string.GpsDatenLoeschen));
        builder.setIcon(R.drawable.notification_template_icon_bg);
        // Only the "Yes" button acts; "No" and cancelling just close the dialog.
        builder.setPositiveButton(getString(R.string.Ja), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeleteGpsBestaetigtClicked(dialog, which);
            }
        });
        builder.setNegativeButton(getString(R.string.Nein), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    public void DeleteGpsBestaetigtClicked(DialogInterface dialog, int which) {
        FotoPin fp = ((FotoPin) _pager.getAdapter());
        Bilddaten b = fp.getBildliste().get(_pos);
        // The activity passes itself, which is also the IContentFileDescriptor. Only on success is
        // the path recorded for the result and the button hidden, since the picture has no GPS
        // data left to delete.
        if (b.DeleteGps(this)) {
            _deleteGpsFiles.add(b.getDatei().getPath());
            _btDeleteGps.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.GpsDatenGeloescht), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.FehlerGpsDatenLoeschen), Toast.LENGTH_SHORT).show();
        }
    }
}
