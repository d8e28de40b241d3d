/*
 * Loads the JPEG files of one folder, shows the ones that carry a location as grouped pins on a
 * GoogleMap, and lists the rest in a strip whose items can be dragged onto the map. onStart reads
 * the saved settings and starts LoadBilddaten, which fills _bilderMitLocation and the list adapter
 * off the UI thread and then starts LoadMapMarker. LoadMapMarker groups nearby images into FotoPin
 * objects, using a spacing derived from the visible map region and the pin size, and adds one
 * marker per group to _dicFotopins, keyed by marker id; the map wrapper and the info window
 * adapter share that dictionary. Camera moves, the spacing seek bar and the preview result all go
 * through UpdateMarkers, which cancels running tasks and starts a new marker run. Document trees
 * granted for secondary volumes are kept in _uris, so that getFileDescriptor can open plain file
 * paths through the ContentResolver.
 */
package de.evvodex.bilderkarte.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TimingLogger;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.evvodex.bilderkarte.android.dialoge.FolderBrowser;
import de.evvodex.bilderkarte.android.hilfsklassen.ChangeLog;
import de.evvodex.bilderkarte.android.hilfsklassen.ItemClickListener;
import de.evvodex.bilderkarte.android.hilfsklassen.SimpleItemTouchHelperCallback;
import de.evvodex.bilderkarte.android.models.Bilddaten;
import de.evvodex.bilderkarte.android.models.FotoPin;
import de.evvodex.bilderkarte.android.models.IContentFileDescriptor;
import de.evvodex.bilderkarte.android.models.KartenPosition;
import de.evvodex.bilderkarte.android.steuerelemente.MapWrapperLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides the activity itself, this class is the map-ready callback, the seek bar listener, the
 * marker drag listener (all three drag handlers are empty) and the file descriptor provider behind
 * IContentFileDescriptor.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, SeekBar.OnSeekBarChangeListener, GoogleMap.OnMarkerDragListener, IContentFileDescriptor {
    /**
     * Stays null until onMapReady runs, so every method that touches the map either checks it or
     * returns early.
     */
    private GoogleMap _map;
    private MapWrapperLayout _mapWrapperLayout;
    private SearchView _search;
    private MapFragment _mapFragment;
    private RelativeLayout _mainWindow;
    private ProgressBar _progress;
    private TextView _progressText;
    private ImageButton _btLoadDaten;
    private RecyclerView _bilderListe;
    private BildDatenAdapter _bildDatenAdapter;
    /**
     * The current folder scan. Each new scan replaces this reference, and OnChosenDir and
     * UpdateMarkers cancel a pending or running scan first.
     */
    private AsyncTask<String, Void, Boolean> _taskLoadBilddaten;
    /**
     * The current marker build. UpdateMarkers cancels it and sets a new one, and
     * LoadBilddaten.onPostExecute drops it once it has finished.
     */
    private AsyncTask<String, Void, ArrayList<FotoPin>> _taskMarker;
    Geocoder _geocoder;
    private ImageButton _showListButton;
    /**
     * Set by LoadMapMarker just before it animates the camera to fit all images. While it is set,
     * _map_CameraChange skips its zoom threshold and UpdateMarkers skips its unchanged-spacing
     * check. UpdateMarkers then resets it.
     */
    private boolean _mapAnimatedStartet;

    /**
     * Absolute path of the folder being scanned. It falls back to the public DCIM directory when
     * it is unset or no longer a directory, and it is saved as "Verzeichnis".
     */
    private String _currentFolder;
    /**
     * Kept apart from the live map so that it can be applied in onMapReady and saved as "MapType"
     * even while the map is not ready.
     */
    private int _mapType = GoogleMap.MAP_TYPE_TERRAIN;
    /**
     * Whether the user wants the list strip shown. The strip is only made visible when the adapter
     * also holds items.
     */
    private Boolean _showList = true;
    /**
     * When set before onMapReady, the camera starts at this location and zoom instead of the start
     * location, and the field is cleared afterwards.
     */
    KartenPosition _lastPosition = null;
    /**
     * False until the first onStart has run. It limits the secondary-volume request in
     * CheckStoragePermission to the first start.
     */
    private boolean _isStarted = false;
    /**
     * Tree URIs granted for non-primary volumes, in the order the grants arrived.
     * getFileDescriptor searches them in this order, and ShowPictureView hands them to the
     * preview.
     */
    private ArrayList<Uri> _uris = new ArrayList<>();
    /**
     * Owner of the descriptor getFileDescriptor handed out last. It is closed when the next one is
     * opened, or on destroy.
     */
    private ParcelFileDescriptor _pfd;

    //Öffnen des Ordners mit ContentResolver
    private static final int REQUEST_OPEN_DOCUMENT_TREE = 2;
    /**
     * Request code for the per-volume access intents started by CheckSdCardPermission. Each
     * granted result is appended to _uris.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_CODE = 1717;

    /**
     * Request code for PreviewActivity. Its result carries the closing position and the paths
     * whose GPS data was removed.
     */
    private static final int REQUEST_OPEN_PREVIEW = 5;

    /**
     * Inflated once in onCreate and given to BildInfoWindowAdapter as the info window view.
     */
    private ViewGroup infoWindow;
    /**
     * Zoom used for the first camera position when no saved start exists; StartpositionClicked
     * overwrites it with the live zoom.
     */
    private float _startZoom = 15;
    private LatLng _startLocation;
    /**
     * Spacing value from the seek bar, always progress + 100. onMapReady scales it by the screen
     * density to get the first pin spacing; later runs derive the spacing from the pin_size
     * resource instead.
     */
    int _bildabstand = 100;
    /**
     * Visible region of the map at the last refresh. onMapReady, UpdateMarkers and the
     * LoadMapMarker constructor all overwrite it.
     */
    private LatLngBounds _mapBounds;
    /**
     * Size of the map wrapper at its last layout change. UpdateMarkers uses it in place of the
     * live view size.
     */
    private Rect _lastRectOfMap;
    /**
     * Latitude distance below which two images share a pin. Together with minAbstandLng it forms
     * the box that LoadMapMarker tests against. onMapReady, UpdateMarkers and LoadMapMarker each
     * recompute it.
     */
    private double minAbstandLat;
    private double minAbstandLng;
    /**
     * Set once the user has picked a folder. After that, onStart no longer starts its own scan,
     * and LoadMapMarker fits the camera to all images instead of keeping the current view.
     */
    private boolean _newFolderSelected = false;
    /**
     * Set when any camera move starts. Camera idle only leads to a marker rebuild while it is
     * true.
     */
    private Boolean _cameraMove = false;
    /**
     * Null until the first layout pass, then true while the window is wider than it is tall.
     * Window_LayoutChange rearranges the views only when this value flips.
     */
    private Boolean currentStateBreit = null;
    /**
     * Zoom at the last marker rebuild caused by the camera. _map_CameraChange measures the zoom
     * change against it.
     */
    private float _lastZoom = 15;
    /**
     * Images that have a location, sorted by capture date. LoadBilddaten fills the list off the UI
     * thread, LoadMapMarker groups its entries, and PreviewClosed and MoveFotoToLocation move
     * images out of and into it.
     */
    private ArrayList<Bilddaten> _bilderMitLocation = new ArrayList<>();
    /**
     * Maps a marker id to its FotoPin. The same instance goes to the map wrapper and to the info
     * window adapter, so they see every marker LoadMapMarker or MoveFotoToLocation adds.
     * LoadMapMarker empties it at the start of each run.
     */
    private volatile Dictionary<String, FotoPin> _dicFotopins= new Hashtable<>();
    /**
     * False while a scan is in progress, true once the images are collected. UpdateMarkers and
     * LoadMapMarker do nothing until it is true.
     */
    private boolean _bilderGeladen = false;
    /**
     * Bounds of all located images from the last scan. LoadMapMarker uses them once to animate the
     * camera and then sets the field back to null.
     */
    private LatLngBounds _boundsAllGpsImages = null;
    /**
     * Columns of the suggestion rows: row index, joined address text, latitude, longitude.
     * _search_SuggestionClick reads these columns back by the same spelled names, so the names
     * must stay in step.
     */
    static final String[] COLUMNS = {BaseColumns._ID,         // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1, "Latitute", "Longnitute"};
    /**
     * While true, LoadMapMarker groups images without first fitting the camera. It is set at first
     * start, on a list toggle, on a spacing change and at the end of each successful marker run,
     * and cleared after a folder is chosen.
     */
    private AtomicBoolean _initApp = new AtomicBoolean(true);
    /**
     * While true, UpdateMarkers records that the view changed in _windowChangedInBildvorschau
     * instead of rebuilding the markers.
     */
    private boolean _bildvorschauSichtbar = false;
    private boolean _windowChangedInBildvorschau = false;
    /**
     * Pin whose images are open in the preview. PreviewClosed removes deleted images from it and
     * adjusts its current image, then clears the field.
     */
    FotoPin _previewPin = null;
    /**
     * Holds the current address suggestions. It is replaced on each query, and the click handler
     * reads it by row position.
     */
    MatrixCursor _cursor;

    /**
     * Wires up the views, the address search, the map fragment and the list strip. setContentView
     * has to run before the findViewById calls. The map itself is only requested later, in
     * onResume through SetupMapIfNeeded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Änderungen für aktuelle Version anzeigen
        ChangeLog cl = new ChangeLog(this);
        // ChangeLog decides whether this counts as a first run; only then is its dialog shown.
        if (cl.firstRun()) {
            cl.getLogDialog().show();
        }

        //Eigenen UncaughtExceptionHandler setzen
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The system's default handler is passed on to ExceptionHandler. That of an earlier
        // MainActivity is not wrapped, so it does not keep that activity alive.
        if (oldHandler instanceof ExceptionHandler) oldHandler = ((ExceptionHandler) oldHandler)._defaultUncaughtExceptionHandler;
        // The new handler wraps the system default found above, so uncaught exceptions still reach
        // the default handler through it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, oldHandler));

        setContentView(R.layout.activity_main);

        // Every layout change of the root view is passed on, so that the list and the map can be
        // rearranged when the aspect ratio flips.
        _mainWindow = (RelativeLayout) findViewById(R.id.MainWindow);
        _mainWindow.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Window_LayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
        });

        _showListButton = (ImageButton) findViewById(R.id.btShowList);
        _showListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _showListButton_Click(v);
            }
        });
        _showListButton.setImageResource(R.drawable.arrowlist);

        _progress = (ProgressBar) findViewById(R.id.progress);
        _progressText = (TextView) findViewById(R.id.progressText);
        ((SeekBar) findViewById(R.id.sbMindestbildabstand)).setOnSeekBarChangeListener(this);
        _btLoadDaten = (ImageButton) findViewById(R.id.btnBildordner);
        // The Geocoder is called synchronously by the search callbacks, on the UI thread.
        _geocoder = new Geocoder(this);

        _search = (SearchView) findViewById(R.id.search);
        _search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return _search_QueryTextSubmit(s);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return _search_QueryTextChange(s);
            }
        });
        _search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                //Adresse wurde angeklickt
                return _search_SuggestionClick(position);
            }
        });

        //Adresskette wird komplett in CursorAdapter geladen
        _cursor = new MatrixCursor(COLUMNS);
        // Gives the SearchView an empty adapter up front, so it has one before the first query.
        _search.setSuggestionsAdapter(new SuggestionsAdapter(this, _cursor));

        InitMapFragment();

        _mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.infowindowempty, null);
        // This no-op listener is replaced further down, when the map wrapper is set as its own
        // drag listener; the later call wins.
        _mapWrapperLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });

        // Starts hidden. LoadBilddaten shows it only when at least one image has no location.
        _bilderListe = (RecyclerView) findViewById(R.id.bildDatenView);
        _bilderListe.setVisibility(View.GONE);
        // Portrait layout: one horizontal row of thumbnails. Window_LayoutChange swaps in a
        // vertical list when the window is wide.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        _bilderListe.setLayoutManager(layoutManager);
        _bildDatenAdapter = new BildDatenAdapter(_mainWindow.getContext());
        // Clicking a thumbnail opens that single image in the preview through OnItemClick.
        _bildDatenAdapter.listeners.add(new ItemClickListener() {
            @Override
            public void onItemClicked(BildDatenAdapter sender, int position) {
                OnItemClick(sender, position);
            }
        });
        _bilderListe.setAdapter(_bildDatenAdapter);
        _mapWrapperLayout.setOnDragListener(_mapWrapperLayout);


        // The touch helper callback is given both the adapter and the map wrapper, so that touch
        // gestures on list items are handled by SimpleItemTouchHelperCallback with the map
        // available to it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(_bildDatenAdapter, _mapWrapperLayout);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(_bilderListe);


    }

    /**
     * Flips the list state; all visibility handling happens in setShowList.
     */
    private void _showListButton_Click(View v) {
        setShowList(!getShowList());
    }

    //region Show List
    public boolean getShowList() {
        return _showList;
    }

    /**
     * Does nothing when the value is unchanged. On a change it sets _initApp, so the next marker
     * run keeps the camera where it is, and it shows the strip only when it is wanted and the
     * adapter holds items. The button is turned 180 degrees while the list is shown.
     */
    public void setShowList(boolean value) {
        if (_showList != value) {
            _showList = value;
            _initApp.set(true);
            if (_bilderListe != null) {
                int visible = View.GONE;

                if (_showList && _bildDatenAdapter.getItemCount() > 0) visible = View.VISIBLE;
                _bilderListe.setVisibility(visible);

                if (_showList) {
                    _showListButton.setRotation(180);
                    _showListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    _showListButton.setRotation(0);
                    _showListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
    }
    //endregion

    @Override
    public void onPause() {
        Log.d("OnPause", "OnPause");
        // A failing save is swallowed, so pausing never fails because of the preferences.
        try {
            SaveSettings();

        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * @return true wenn Berechtigung erteilt
     */
    public boolean CheckStoragePermission() {
        // On API 23 and later, a missing write permission is requested with request code 1 and
        // false is returned in both branches; the answer arrives in onRequestPermissionsResult.
        // When the permission is already granted, API 24 and later also ask for secondary volumes,
        // but only on the first start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    return false;
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }

            } else {
                // The secondary volume is asked for on the first start only: coming back from the
                // request starts the activity again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !_isStarted) {
                    CheckSdCardPermission();
                }
                // Permission has already been granted
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled. On API 24 and later the secondary-volume request follows
        // the permission answer.
        switch (requestCode) {
            case 1: {

                boolean permissionGranted = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }

                //wenn interner Speicher genehmigt, kann ext. Speicher nachgefragt werden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    CheckSdCardPermission();
                }
                return;
            }
        }
    }

    /**
     * Starts one whole-volume access intent, with a null directory, for each non-primary volume,
     * all under REQUEST_EXTERNAL_STORAGE_CODE. Each grant is handled separately in
     * onActivityResult. getStorageVolumes needs API 24, which both callers check.
     */
    public void CheckSdCardPermission() {
        StorageManager sm = getSystemService(StorageManager.class);
        List<StorageVolume> volumes = sm.getStorageVolumes();
        for (StorageVolume sv : volumes) {
            if (!sv.isPrimary()) {
                //Secondary storage (sdcard)
                Intent i = sv.createAccessIntent(null);
                startActivityForResult(i, REQUEST_EXTERNAL_STORAGE_CODE);
            }
        }
    }


    //region Fotos suchen und Unterverzeichnis auswählen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with request code 110 kills the process and exits with status 10, so nothing
        // below runs for it.
        if (requestCode == 110) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }

        // Making the grant persistable keeps the volume tree usable after a restart. The URI is
        // appended even if that volume is already in the list.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            _uris.add(data.getData());
        } else if (requestCode == REQUEST_OPEN_DOCUMENT_TREE && resultCode == RESULT_OK) {
            // A tree picked in the system document picker is converted to a file path and scanned
            // like a directory chosen in the older browser.
            OpenFolder(data.getData());
        } else if (requestCode == REQUEST_OPEN_PREVIEW && resultCode == RESULT_OK) {
            // The preview returns a 1-based image position (0 when missing) and the paths whose
            // GPS data it removed.
            PreviewClosed(data.getExtras().getInt("Position", 0), data.getExtras().getStringArrayList("DeletedGPS"));
        }
    }

    /**
     * Relies on FileUtil to turn the tree URI into a filesystem path. The scan itself then works
     * on java.io.File and not on the content URI.
     */
    private void OpenFolder(Uri uri) {
        String path = FileUtil.getFullPathFromTreeUri(uri, this);
        File p = new File(path);

        String s = p.getAbsolutePath();
        OnChosenDir(s);
    }

    /**
     * @param path
     *            Absoluter Pfad
     *
     * @return FileDescriptor oder null
     */
    @Override
    public FileDescriptor getFileDescriptor(String path)
    {
        // Returns null when no volume tree has been granted, when the path resolves under none of
        // them, or when opening throws. The first tree that resolves the path is opened in "rw"
        // mode. The descriptor opened before is closed first, so the returned FileDescriptor stays
        // valid only until the next call or onDestroy.
        try
        {
            Uri docUri = null;
            FileDescriptor fd = null;
            if (_uris.size() == 0) return null;

            for (int i = 0; i < _uris.size(); i++) {
                docUri = getUriFromFile(path, getContentResolver(), _uris.get(i));
                if (docUri != null) {
                    if (_pfd != null) _pfd.close();
                    _pfd = getContentResolver().openFileDescriptor(docUri, "rw");
                    fd = _pfd.getFileDescriptor();
                    break;
                }
            } 
            return fd;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * @param absolutePath
     * @param resolver
     * @param uri
     * @return  null wenn Datei nicht gefunden
     */
    public static Uri getUriFromFile(String absolutePath, ContentResolver resolver, Uri uri) {
        // Drops the last character of the tree URI's last path segment and keeps only the part of
        // absolutePath after that name and a slash. For example, a segment "vol:" gives "vol", and
        // "/storage/vol/DCIM/a.jpg" gives the parts "DCIM" and "a.jpg". The loop then walks the
        // tree one part at a time.
        List<String> r = uri.getPathSegments();
        String rootName = r.get(r.size() - 1);
        rootName = rootName.substring(0, rootName.length() - 1);
        absolutePath = absolutePath.substring(absolutePath.indexOf(rootName + "/") + rootName.length() + 1);
        String[] parts = absolutePath.split("/");
        String root_documentId = DocumentsContract.getTreeDocumentId(uri);

        Uri elemente = DocumentsContract.buildChildDocumentsUriUsingTree(uri, root_documentId);
        Uri ausgabe = uri;

        boolean empty = true;
        for (int i = 0; i < parts.length; i++) {
            String folderFile = parts[i];
            // Lists the children of the current folder filtered by display name. The loop below
            // still compares names itself, ignoring case, so it copes with extra rows.
            try (Cursor cursor = resolver.query(elemente, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID}, DocumentsContract.Document.COLUMN_DISPLAY_NAME + "=?",
                    new String[]{folderFile}, DocumentsContract.Document.COLUMN_DISPLAY_NAME)) {

                empty = true;
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)).equalsIgnoreCase(folderFile)) {
                        root_documentId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        // The child listing is built from the matched document before ausgabe
                        // moves to it, so the next part is searched inside the folder just
                        // matched.
                        elemente = DocumentsContract.buildChildDocumentsUriUsingTree(ausgabe, root_documentId);
                        ausgabe = DocumentsContract.buildDocumentUriUsingTree(ausgabe, root_documentId);
                        empty = false;
                        break;
                    }
                };
            }
            // The first part that has no match ends the walk.
            if (empty) break;
        }

        // A path part without a match ends the walk, so null means the file was not found.
        if (empty) return null;
        return ausgabe;

    }

//endregion

    @Override
    public void onStart() {
        // Checks the permission on every start, but only reloads the settings and scans again
        // while no located images are held. When the user has already picked a folder, OnChosenDir
        // has started that scan, so none is started here.
        Log.d("OnStart", "OnStart");

        try {

            CheckStoragePermission();

            if (!_isStarted) {
                _initApp.set(true);
            }

            // LoadSettings(null) counts as true, so the saved list state is applied through
            // setShowList, which also updates the views.
            if (_bilderMitLocation.size() == 0) {
                LoadSettings(null);
                if (!_newFolderSelected) {
                    Log.d("OnStart", "OnStart startet LoadBilddaten");
                    _taskLoadBilddaten = new LoadBilddaten().execute();
                }
            }

            _isStarted = true;

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        // SetupMapIfNeeded runs after super.onResume, so the map is requested again on each resume
        // for as long as _map is still null.
        Log.d("OnResume", "OnResume");

        try {
            if (!_isStarted && _startLocation == null) {
                LoadSettings(false);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        super.onResume();
        SetupMapIfNeeded();
    }

    @Override
    public void onDestroy() {
        // Closes the descriptor last handed out by getFileDescriptor.
        Log.d("OnDestroy", "OnDestroy");
        try {
            if (_pfd != null) _pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //region Adresssuche
    private boolean _search_QueryTextChange(String s) {

        if (s == null || s.length() < 3)
            return false;

        if (!Geocoder.isPresent()) {
            return false;
        }

        List<Address> addresses = null;
        try {
            // Synchronous lookup of at most 7 addresses on the UI thread.
            addresses = _geocoder.getFromLocationName(s, 7);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (addresses == null || addresses.size() <= 0) {
            _cursor = new MatrixCursor(COLUMNS);
            _search.setSuggestionsAdapter(new SuggestionsAdapter(this, _cursor));
            return true;
        }

        //Adressen in Liste speichern
        _cursor = new MatrixCursor(COLUMNS);

        // Joins each address's lines with ", " and strips the trailing separator. For example,
        // lines "Main St 1" and "Town" give "Main St 1, Town". With no lines the text stays empty.
        for (int i = 0; i < addresses.size(); i++) {
            StringBuilder a = new StringBuilder("");
            for (int j = 0; j <= addresses.get(i).getMaxAddressLineIndex(); j++) {
                a.append((addresses.get(i).getAddressLine(j))).append(", ");
            }
            String complAddress = a.toString();
            if (complAddress.endsWith(", ")) complAddress = complAddress.substring(0, complAddress.length() - 2);
            _cursor.addRow(new Object[]{i, complAddress, addresses.get(i).getLatitude(), addresses.get(i).getLongitude()});
        }
        _search.setSuggestionsAdapter(new SuggestionsAdapter(this, _cursor));
        return true;

    }

    /**
     * Submitting moves the camera to the first address found and keeps the current zoom. Short
     * queries, no result or an I/O error return false.
     */
    private boolean _search_QueryTextSubmit(String s) {
        if (s != null) {
            if (s.length() < 3)
                return false;
        } else {
            return false;
        }
        List<Address> addresses = null;
        try {
            addresses = _geocoder.getFromLocationName(s, 1);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (addresses != null && addresses.size() > 0) {
            LatLng latLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, _map.getCameraPosition().zoom));
            return true;
        } else {
            return false;
        }
    }

    /**
     * The adapter was built on this same cursor, so the clicked position is a row of _cursor. The
     * query text is set without submitting it again.
     */
    private boolean _search_SuggestionClick(int position) {

        _cursor.moveToPosition(position);
        String adresse = _cursor.getString(_cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        double lat = _cursor.getDouble(_cursor.getColumnIndex("Latitute"));
        double lng = _cursor.getDouble(_cursor.getColumnIndex("Longnitute"));
        LatLng latLng = new LatLng(lat, lng);
        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, _map.getCameraPosition().zoom));
        _search.setQuery(adresse, false);
        return true;
    }

    /**
     * Flag 0 in the constructor means the adapter neither requeries nor observes the cursor; each
     * query installs a new adapter instead.
     */
    private class SuggestionsAdapter extends CursorAdapter {

        public SuggestionsAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String Adresse = cursor.getString(cursor.getColumnIndex(
                    SearchManager.SUGGEST_COLUMN_TEXT_1));
            ((TextView) view).setText(Adresse);
        }
    }

//endregion

    //region SeekBar Mindestbildabstand
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The progress value maps to a spacing of progress + 100, so 0 gives 100 and 50 gives 150.
        // Only a real change triggers a rebuild, and _initApp is set so that the rebuild keeps the
        // current camera.
        TextView tv = (TextView) findViewById(R.id.tvMindestbildabstand);
        //Der Mindestbildabstand beginnt bei 100
        if (_bildabstand != (i + 100)) {
            _bildabstand = (i + 100);
            tv.setText(getString(R.string.MindestbildabstandX, _bildabstand));
            _initApp.set(true);
           UpdateMarkers(null, "onProgressChanged");
        }
    }

    //endregion

    public void StartpositionClicked(View view) {
        // Stores the current camera target and zoom as the start view. SaveSettings saves the live
        // camera position in any case, because the map exists at this point.
        _startZoom = _map.getCameraPosition().zoom;
        _startLocation = _map.getCameraPosition().target;
        SaveSettings();
    }

    /**
     * API 21 and later use the system tree picker, whose result goes through onActivityResult and
     * OpenFolder. Older versions use FolderBrowser, starting at the current folder. Both paths end
     * in OnChosenDir.
     */
    public void bildornderClicked(View view) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            OpenFolderBrowser();
        } else {
            FolderBrowser folderBrowser = new FolderBrowser(MainActivity.this,
                    new FolderBrowser.ChosenDirectoryListener() {
                        @Override
                        public void onChosenDir(String chosenDir) {
                            OnChosenDir(chosenDir);
                        }
                    });
            // Load directory chooser dialog for initial directory.
            // The registered callback will be called upon final directory selection.
            folderBrowser.chooseDirectory(_currentFolder);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void OpenFolderBrowser() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_OPEN_DOCUMENT_TREE);
    }

    public void OnChosenDir(String chosenDir) {
        try {

            // The folder is saved before the scan starts, so the choice is kept even if the scan
            // fails.
            _currentFolder = chosenDir;        //Speichere gewählten Ornder
            SaveSettings();
            if (_map != null)
                _map.clear();

            // A scan that is still pending or running is cancelled before the new one starts. Any
            // exception while waiting for it is ignored.
            if (_taskLoadBilddaten != null &&
                    (_taskLoadBilddaten.getStatus() == AsyncTask.Status.RUNNING || _taskLoadBilddaten.getStatus() == AsyncTask.Status.PENDING)) {
                _taskLoadBilddaten.cancel(true);
                try {
                    _taskLoadBilddaten.wait(500);
                    _taskLoadBilddaten.get();
                } catch (Exception ex) {
                }
            }
            Log.d("OnChosenDir", "OnChosenDir startet LoadBilddaten");
            _taskLoadBilddaten = new LoadBilddaten().execute();
            // Together with _newFolderSelected this makes the next LoadMapMarker run fit the
            // camera to the new images. It also keeps onStart from starting a second scan.
            _initApp.set(false);
            _newFolderSelected = true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lade bereits bestehenden Einstellungen
     *
     * @param showListGefuellt
     */
    private void LoadSettings(Boolean showListGefuellt) {
        // null is treated as true: true applies the saved list state through setShowList, false
        // only sets the field. Values are read only when the "Zoom" key exists, which every
        // SaveSettings call writes.
        if (showListGefuellt == null) showListGefuellt = true;
        try {
            //region Einstellungen laden
            SharedPreferences einstellungen = PreferenceManager.getDefaultSharedPreferences(this);
            if (einstellungen != null && einstellungen.contains("Zoom")) {
                _startLocation = new LatLng(einstellungen.getFloat("Latitude", (float) 51.05156),
                        einstellungen.getFloat("Longitude", (float) 13.732256));
                _startZoom = einstellungen.getFloat("Zoom", 15);
                _currentFolder = einstellungen.getString("Verzeichnis",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
                if (showListGefuellt)
                    setShowList(einstellungen.getBoolean("ShowList", true));
                else
                    _showList = einstellungen.getBoolean("ShowList", true);
                _bildabstand = einstellungen.getInt("Mindestbildabstand", 100);
                _mapType = einstellungen.getInt("MapType", GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                //Standardwerte verwenden
                _startLocation = null;
                _startZoom = 15;
                _currentFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            }
            //endregion
        } catch (Exception e) {
            Log.e("MA.LoadSettings", "Uncaught exception", e);
        }
    }

    /**
     * Speichert die App-Einstellungen (Zoom, Karteneinstellungen, Verzeichnis, Mindestbildabstand)
     */
    private void SaveSettings() {
        // With a map present, the live camera position is saved; otherwise the start zoom and
        // location are. apply writes the preferences asynchronously.
        try {
            SharedPreferences einstellungen = PreferenceManager.getDefaultSharedPreferences(this);
            if (einstellungen == null) {
                Toast.makeText(this, getString(R.string.EinstellungenNichtGespeichertX, "Setting"), Toast.LENGTH_SHORT).show();
                return;
            }

            SharedPreferences.Editor anpassen = einstellungen.edit();
            if (anpassen == null) {
                Toast.makeText(this, getString(R.string.EinstellungenNichtGespeichertX, "Editor"), Toast.LENGTH_SHORT).show();
                return;
            }

            if (_map == null) {
                anpassen.putFloat("Zoom", _startZoom);
                // Without a start location the defaults of LoadSettings stand in for it.
                if (_startLocation != null) {
                    anpassen.putFloat("Latitude", (float) _startLocation.latitude);
                    anpassen.putFloat("Longitude", (float) _startLocation.longitude);
                }
            } else {
                anpassen.putFloat("Zoom", _map.getCameraPosition().zoom);
                anpassen.putFloat("Latitude", (float) _map.getCameraPosition().target.latitude);
                anpassen.putFloat("Longitude", (float) _map.getCameraPosition().target.longitude);
            }
            anpassen.putString("Verzeichnis", _currentFolder);
            anpassen.putBoolean("ShowList", getShowList());
            anpassen.putInt("Mindestbildabstand", _bildabstand);
            anpassen.putInt("MapType", _mapType);
            anpassen.apply();

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.EinstellungenNichtGespeichert) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    //region Layoutanpassungen
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Terrain and satellite switch the map type, help shows the info dialog, and any other
        // item goes to the base class.
        switch (id) {
            case R.id.terrain:
                SetMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.satellite:
                SetMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.help:
                try {
                    ShowInfo();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the type to the map at once if the map is ready. It is only persisted by the next
     * SaveSettings call.
     */
    private void SetMapType(int maptype) {
        if (_mapType != maptype) {
            _mapType = maptype;
            if (_map != null) {
                _map.setMapType(_mapType);
            }
        }
    }

    /**
     * Reuses the options menu resource and routes clicks through onOptionsItemSelected, so the
     * popup and the action bar behave alike.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        popup.show();
    }

    private void ShowInfo() throws PackageManager.NameNotFoundException {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Counts located images plus images in the list. For example, 40 located and 5 without
        // location show 45 loaded images.
        int bilderGelesen = _bilderMitLocation.size() + _bildDatenAdapter.getItemCount();
        builder.setMessage(getString(R.string.VersionX, (getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) +
                "\n\r" +
                getString(R.string.GeladeneBilderX, bilderGelesen) +
                "\n\r" +
                getString(R.string.BilderMitGpsDatenX, _bilderMitLocation.size()) +
                "\n\r" +
                getString(R.string.BilderOhneGpsDatenX, _bildDatenAdapter.getItemCount()) +
                "\n\r" +
                getString(R.string.Bilderverzeichnis, _currentFolder));
        builder.setTitle(getString(R.string.InformationenZurX, getString(R.string.app_name)));
        builder.setIcon(R.drawable.icon);
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();

    }
//endregion

    //region Map
    private void InitMapFragment() {
        // Looks the fragment up by its "map" tag, so a recreated activity reuses the existing one
        // instead of adding a second. The satellite type in the options is replaced by _mapType in
        // onMapReady.
        _mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("map");

        // Check if we were successful in obtaining the map.
        if (_mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions()
                    .mapType(GoogleMap.MAP_TYPE_SATELLITE)
                    .zoomControlsEnabled(false)
                    .compassEnabled(true);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            _mapFragment = MapFragment.newInstance(options);

            fragmentTransaction.add(R.id.map, _mapFragment, "map");

            fragmentTransaction.commit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Shares the pin dictionary with the map wrapper and the info window adapter, sets the
        // start camera, and runs a first marker build if the scan finished before the map was
        // ready.
        _map = googleMap;

        if (_map != null) {
            _mapWrapperLayout.Init(_map, 0, _dicFotopins, this);

            // Setting a custom info window adapter for the google map
            _map.setInfoWindowAdapter(new BildInfoWindowAdapter(null, null, infoWindow, _mapWrapperLayout, null, null, _dicFotopins));

            _map.setOnMarkerDragListener(this);
            _map.setMapType(_mapType);
            CameraUpdate camera = null;
            // Fixed coordinate, used when there is neither a saved start nor a located image.
            LatLng start = new LatLng(51.051558, 13.7322555);
            camera = CameraUpdateFactory.newLatLngZoom(start, _startZoom);

            // Start view in order of priority: _lastPosition, then the saved start location, then
            // the first located image (the earliest by capture date), then the fixed coordinate.
            if (_lastPosition == null) {
                if (_startLocation == null) {
                    if (_bilderMitLocation.size() > 0)
                        _startLocation = _bilderMitLocation.get(0).getLocation();
                    else
                        _startLocation = start;
                }
                camera = CameraUpdateFactory.newLatLngZoom(_startLocation, _startZoom);
            } else {
                camera = CameraUpdateFactory.newLatLngZoom(_lastPosition.location, _lastPosition.zoom);
                Log.d("OnMapReady", "OnMapReady: Ursprüngliche Positionsdaten geladen");
                _lastPosition = null;
            }

            _map.moveCamera(camera);
            Log.d("OnMapReady", "OnMapReady: Position gesetzt");
            _mapWrapperLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                _mapWrapperLayout_LayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                }
            });

            // When the images were loaded before the map was ready, running tasks are cancelled
            // and the spacing is computed here before the first marker build starts.
            if (_bilderGeladen) {
                if (_taskLoadBilddaten != null && _taskLoadBilddaten.getStatus() == AsyncTask.Status.RUNNING) {
                    _taskLoadBilddaten.cancel(true);
                    try {
                        _taskLoadBilddaten.wait();
                        _taskLoadBilddaten.get();

                    } catch (Exception e) {
                    }
                }
                if (_taskMarker != null && _taskMarker.getStatus() == AsyncTask.Status.RUNNING) {
                    _taskMarker.cancel(true);
                    try {
                        _taskMarker.wait();
                        _taskMarker.get();

                    } catch (Exception e) {
                    }

                }
            _mapBounds = _map.getProjection().getVisibleRegion().latLngBounds;
            Rect rect = new Rect(0, 0, _mapWrapperLayout.getWidth(), _mapWrapperLayout.getHeight());
            double deltaZwischen;
            // Uses the absolute longitude difference, whichever corner holds the larger value.
            if (_mapBounds.southwest.longitude > _mapBounds.northeast.longitude)
                deltaZwischen = _mapBounds.southwest.longitude - _mapBounds.northeast.longitude;
            else
                deltaZwischen = _mapBounds.northeast.longitude - _mapBounds.southwest.longitude;
            // Converts the density-scaled spacing into degrees. For example, a span of 0.02
            // degrees over 1000 px, a spacing of 100 and density 2 give (0.02 / 1000) * 200.5 =
            // 0.00401 degrees.
            minAbstandLng  = ((deltaZwischen / rect.width()) * (_bildabstand * _mainWindow.getContext().getResources().getDisplayMetrics().density + 0.5f));
            if (_mapBounds.southwest.latitude > _mapBounds.northeast.latitude)
                deltaZwischen = _mapBounds.southwest.latitude - _mapBounds.northeast.latitude;
            else
                deltaZwischen = _mapBounds.northeast.latitude - _mapBounds.southwest.latitude;

            minAbstandLat = ((deltaZwischen / rect.height()) * (_bildabstand * _mainWindow.getContext().getResources().getDisplayMetrics().density + 0.5f));

                Log.d("OnMapReady", "OnMapReady startet LoadMapMarker");
                _taskMarker = new LoadMapMarker("onMapReady").execute();
            }

            // Only moves that have started lead to a rebuild on idle. This also covers camera
            // animations started by code, such as the fit in LoadMapMarker.
            _map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    _cameraMove = true;
                }
            });

            _map.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
                @Override
                public void onCameraMoveCanceled() {
                    _cameraMove = false;
                }
            });
            // Baseline for the zoom threshold in _map_CameraChange.
            _lastZoom = _map.getCameraPosition().zoom;

            _map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (_map != null && _cameraMove) {
                        _map_CameraChange(_map.getCameraPosition().zoom);
                    }
                }
            });

            _mapBounds = _map.getProjection().getVisibleRegion().latLngBounds;
        }
    }


    /**
     * Requests the map asynchronously; onMapReady receives it. Once _map is set, nothing more is
     * requested.
     */
    private void SetupMapIfNeeded() {
        if (_map == null) {
            if (_mapFragment != null) {
                // Try to obtain the map from the MapFragment.
                _mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Wide window: a vertical list, 100 dp wide, along the left edge, with the map and the menu to
     * the end of it. Tall window: a horizontal strip, 100 dp high, at the bottom, with the map
     * above it. For example, density 2 gives (int) 200.5 = 200 px. Before API 17 a rule is cleared
     * by adding it with 0.
     */
    private void Window_LayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean neuBreit;
        if (v.getWidth() > v.getHeight())
            neuBreit = true;
        else
            neuBreit = false;

        if (currentStateBreit == null || neuBreit != currentStateBreit) {
            currentStateBreit = neuBreit;
            MapWrapperLayout mapWrapper = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bildDatenView);
            RelativeLayout mainMenu = (RelativeLayout) findViewById(R.id.menu);
            float scale = _mainWindow.getContext().getResources().getDisplayMetrics().density;

            if (neuBreit) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                android.widget.RelativeLayout.LayoutParams par = (android.widget.RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    par.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                }
                par.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                par.width = (int) (scale * 100 + 0.5f);
                par.height = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
                recyclerView.setLayoutParams(par);

                recyclerView.setVerticalScrollBarEnabled(true);
                recyclerView.setHorizontalScrollBarEnabled(false);

                par = (android.widget.RelativeLayout.LayoutParams) mapWrapper.getLayoutParams();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.removeRule(RelativeLayout.ABOVE);
                } else {
                    par.addRule(RelativeLayout.ABOVE, 0);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.addRule(RelativeLayout.END_OF, R.id.bildDatenView);
                } else {
                    par.addRule(RelativeLayout.RIGHT_OF, R.id.bildDatenView);
                }
                mapWrapper.setLayoutParams(par);

                par = (android.widget.RelativeLayout.LayoutParams) mainMenu.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.addRule(RelativeLayout.END_OF, R.id.bildDatenView);
                } else {
                    par.addRule(RelativeLayout.RIGHT_OF, R.id.bildDatenView);
                }
                mainMenu.setLayoutParams(par);

            } else {
                GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);

                android.widget.RelativeLayout.LayoutParams par = (android.widget.RelativeLayout.LayoutParams) recyclerView.getLayoutParams();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                }
                par.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                par.width = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
                par.height = (int) (scale * 100 + 0.5f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.removeRule(RelativeLayout.BELOW);
                } else {
                    par.addRule(RelativeLayout.BELOW, 0);
                }
                recyclerView.setLayoutParams(par);
                recyclerView.setVerticalScrollBarEnabled(false);
                recyclerView.setHorizontalScrollBarEnabled(true);

                par = (android.widget.RelativeLayout.LayoutParams) mapWrapper.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.removeRule(RelativeLayout.END_OF);
                } else {
                    try {
                        par.addRule(RelativeLayout.RIGHT_OF, 0);
                    } catch (Exception e) {
                    }
                }

                par.addRule(RelativeLayout.ABOVE, R.id.bildDatenView);
                mapWrapper.setLayoutParams(par);

                par = (android.widget.RelativeLayout.LayoutParams) mainMenu.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    par.removeRule(RelativeLayout.END_OF);
                } else {
                    try {
                        par.addRule(RelativeLayout.RIGHT_OF, 0);
                    } catch (Exception e) {
                    }
                }
                mainMenu.setLayoutParams(par);

            }

        }
    }

    /**
     * Rebuilds only when the zoom changed by more than 0.5 since the last rebuild, unless the
     * camera was animated by code. _lastZoom is not updated on a skip, so small steps add up: 15
     * to 14.7 is skipped, then 14.4 gives a difference of 0.6 and rebuilds. Pans at the same zoom
     * are skipped.
     */
    private void _map_CameraChange(float zoom) {
        float zoomDiff = _lastZoom - zoom;

        if (!_mapAnimatedStartet) {
            if (zoomDiff > 0.5 || zoomDiff < -0.5) {
                //Nur updaten, wenn wenigstens 0.5 Zoom-Level Differenz
            } else {
                return;
            }
        }

        _lastZoom = zoom;
        UpdateMarkers(null, "_map_CameraChange");

    }

    /**
     * Keeps the latest wrapper size for UpdateMarkers, which reads it instead of the live view
     * size.
     */
    private void _mapWrapperLayout_LayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (_mapWrapperLayout == null) return;
        _lastRectOfMap = new Rect(0, 0, _mapWrapperLayout.getWidth(), _mapWrapperLayout.getHeight());
    }


    /**
     *
     * @param override - Wenn true, werden die Marker auch ohne Änderung des Mindestabstands neu geladen.
     * @param calledByMethode - Name der aufrufenden Methode (für das Log)
     */
    private void UpdateMarkers(Boolean override, String calledByMethode) {
        Log.d("UpdateMarkers", "UpdateMarkers: gestartet von " + calledByMethode);
        if (override == null) override = false;
        if (_map == null) return;
        try {

            // The projection can throw when the map is not laid out yet; in that case nothing is
            // rebuilt.
            _mapBounds = _map.getProjection().getVisibleRegion().latLngBounds;
        } catch (Exception e) {
            Log.d("UpdateMarkers", "UpdateMarkers: Keine MapBounds - Status LoadBilddaten " + _taskLoadBilddaten.getStatus());
            Log.e("UpdateMarkers", "UpdateMarkers: Keine MapBounds - Status LoadBilddaten " + _taskLoadBilddaten.getStatus(), e);
            return;
        }

        if (!_bilderGeladen) return;

        if (_bildvorschauSichtbar) {
            _windowChangedInBildvorschau = true;
            return;
        }

        // The old spacing is saved so that an unchanged value can be detected after it is
        // recomputed below.
        double abstandLng = minAbstandLng;
        double abstandLat = minAbstandLat;

        Rect rect = null;
        if (_lastRectOfMap == null)
            rect = new Rect(0, 0, _mapWrapperLayout.getWidth(), _mapWrapperLayout.getHeight());
        else
            rect = _lastRectOfMap;
        double deltaZwischen;
        if (_mapBounds.southwest.longitude > _mapBounds.northeast.longitude)
            deltaZwischen = _mapBounds.southwest.longitude - _mapBounds.northeast.longitude;
        else
            deltaZwischen = _mapBounds.northeast.longitude - _mapBounds.southwest.longitude;
        int pin_size = getResources().getInteger(R.integer.pin_size);

        if (rect == null) {
            minAbstandLng = deltaZwischen;
        } else {
            // Spacing in degrees = span * pin_size / size in px. For example, a pin size of 50, a
            // width of 1000 px and a span of 0.02 degrees give 0.001 degrees.
            minAbstandLng = deltaZwischen * pin_size / rect.width();
        }

        if (_mapBounds.southwest.latitude > _mapBounds.northeast.latitude)
            deltaZwischen = _mapBounds.southwest.latitude - _mapBounds.northeast.latitude;
        else
            deltaZwischen = _mapBounds.northeast.latitude - _mapBounds.southwest.latitude;

        if (rect == null) {
            minAbstandLat = deltaZwischen;
        } else {
            minAbstandLat = deltaZwischen * pin_size / rect.height();
        }

        // A pure pan at the same zoom usually keeps both spans the same, so it returns here
        // without a rebuild.
        if (!_mapAnimatedStartet && abstandLat == minAbstandLat && abstandLng == minAbstandLng && !override)
            return;
        _mapAnimatedStartet = false;

        // With no scan ever started there is nothing to redraw.
        if (_taskLoadBilddaten == null) return;

        if (_taskLoadBilddaten != null &&
                (_taskLoadBilddaten.getStatus() == AsyncTask.Status.RUNNING || _taskLoadBilddaten.getStatus() == AsyncTask.Status.PENDING)) {
            _taskLoadBilddaten.cancel(true);
            //Warte 500 Millisekunden
            try {
                _taskLoadBilddaten.wait(500);
                _taskLoadBilddaten.get();
            } catch (Exception ex) {
            }
        }else{
            Log.d("UpdateMarkers", "UpdateMarkers: Status LoadBilddaten " + ((_taskLoadBilddaten == null)?"null": _taskLoadBilddaten.getStatus()));
        }

        // The old marker task is only told to cancel. It stops at its next isCancelled check,
        // while the new one starts right away.
        if (_taskMarker != null &&
                (_taskMarker.getStatus() == AsyncTask.Status.RUNNING || _taskMarker.getStatus() == AsyncTask.Status.PENDING)
                && !_taskMarker.isCancelled()) {
            _taskMarker.cancel(true);
        }else{
            Log.d("UpdateMarkers", "UpdateMarkers: Status LoadMapMarker " + ((_taskMarker == null)?"null": _taskMarker.getStatus()));
        }

        Log.d("UpdateMarkers", "UpdateMarkers startet LoadMapMarker");

        if(_taskMarker != null) _taskMarker = null;

        _taskMarker = new LoadMapMarker("UpdateMarkers").execute();

    }

//endregion

//region OnMarkerDrag
    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }
//endregion

//region Progress
    private class LoadBilddaten extends AsyncTask<String, Void, Boolean> {
        private volatile boolean running = true;
        private RelativeLayout.LayoutParams _par = null;

        public LoadBilddaten() {

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Cleared first, so UpdateMarkers and LoadMapMarker do nothing while the lists are
            // being rebuilt.
            _bilderGeladen = false;
            Log.d("LoadBilddaten", "LoadBilddaten gestartet");

            List<Bilddaten> bilder = new ArrayList<>();
            try {
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SetLoad(true);
                    }
                }));
                if (!running) throw new PendingIntent.CanceledException();
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _bildDatenAdapter.ClearBilder();
                    }
                }));
                if (!running) throw new PendingIntent.CanceledException();

                _bilderMitLocation.clear();
                if (!running) throw new PendingIntent.CanceledException();
                File suchPfad = null;
                // A missing or non-directory folder falls back to DCIM, and _currentFolder is set
                // to that fallback.
                suchPfad = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (_currentFolder != null && _currentFolder != "") {
                    File cf = new File(_currentFolder);
                    if (cf.exists() && cf.isDirectory()) {
                        suchPfad = cf;
                    } else {
                        _currentFolder = suchPfad.getAbsolutePath();
                    }
                } else {
                    _currentFolder = suchPfad.getAbsolutePath();
                }
                if (!running) throw new PendingIntent.CanceledException();
                // Only the top level of the folder and only .jpg or .jpeg names. listFiles returns
                // null when the path cannot be listed, and in that case nothing is added.
                File[] Dateien = suchPfad.listFiles(new Filefilter());
                if (Dateien != null) {
                    if (!running) throw new PendingIntent.CanceledException();
                    long step = 0;
                    boolean bildOhneGps = false;
                    for (File file : Dateien) {
                        final long position = step + 1;

                        step++;
                        // Bilddaten reads the location; images without one are added to the list
                        // adapter on the UI thread.
                        final Bilddaten bild = new Bilddaten(file);
                        if (bild.getLocation() != null) {
                            bilder.add(bild);
                        } else {
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    _bildDatenAdapter.AddBild(bild);
                                }
                            }));
                            bildOhneGps = true;
                        }

                        if (!running) throw new PendingIntent.CanceledException();
                        // Percent of files done. For example, file 3 of 12 gives 300 / 12 = 25.
                        final long total = Dateien.length;
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _progress.setProgress((int) ((100 * position) / total));
                                _progressText.setText(getString(R.string.LadeXvonY, position, total));
                            }
                        }));
                    }

                    // With no image lacking a location, the list and its button are hidden.
                    // Otherwise the list follows _showList and the button is shown and turned to
                    // match.
                    if (!bildOhneGps) {
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _bilderListe.setVisibility(View.GONE);
                            }
                        }));
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _showListButton.setVisibility(View.GONE);
                            }
                        }));
                        if (!running) throw new PendingIntent.CanceledException();
                    } else {
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _bilderListe.setVisibility(_showList ? View.VISIBLE : View.GONE);
                            }
                        }));

                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _showListButton.setVisibility(View.VISIBLE);
                            }
                        }));

                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (_showList) {
                                    _showListButton.setRotation(180);
                                    _showListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                } else {
                                    _showListButton.setRotation(0);
                                    _showListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }
                            }
                        }));

                    }

                    //region Boundingbox berechnen
                    if (!running) throw new PendingIntent.CanceledException();
                    _boundsAllGpsImages = null;

                    if (bilder.size() > 0) {
                        // The bounds cover every located image; LoadMapMarker later fits the
                        // camera to them once.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (int i = 0; i < bilder.size(); i++) {
                            builder.include(bilder.get(i).getLocation());
                        }

                        _boundsAllGpsImages = builder.build();
                    }
                    //endregion

                    if (!running) throw new PendingIntent.CanceledException();
                    _bilderGeladen = true;
                    // Sorted by Aufnahmedatum in ascending order, so pin creation order, z-index
                    // and the fallback start image of onMapReady follow capture time.
                    Collections.sort(bilder, new Comparator<Bilddaten>() {
                        @Override
                        public int compare(Bilddaten x, Bilddaten y) {
                            return x.getAufnahmedatum().compareTo(y.getAufnahmedatum());
                        }
                    });

                    _bilderMitLocation.addAll(bilder);
                    if (!running) throw new PendingIntent.CanceledException();
                    // The marker task is started from the UI thread and only once the map exists;
                    // otherwise onMapReady starts it.
                    if (_map != null) {
                        Log.d("LoadBilddaten", "LoadBilddaten startet LoadMapMarker");
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                _taskMarker = new LoadMapMarker("LoadBilddaten.doInBackground").execute();
                            }
                        }));
                    }
                }

                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SetLoad(false);
                    }
                }));

            } catch (PendingIntent.CanceledException ex) {
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // On abort after loading has finished, SetLoad(false) hides the progress
                        // normally. Before that, SetLoad(null) hides it and shows the "aborted"
                        // toast.
                        SetLoad(_bilderGeladen ? !_bilderGeladen : null);
                    }
                }));

                Log.e("LoadBilddaten", "LoadBilddaten abgebrochen", ex);
                return false;
            } catch (Exception e) {
                final String stack = e.getStackTrace().toString();
                if (stack != null) {
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(_mainWindow.getContext(), getString(R.string.FehlerLadenDateien) + " \n\r" + stack, Toast.LENGTH_LONG).show();
                        }
                    }));
                }

                Log.e("LoadBilddaten", "LoadBilddaten mit Fehler abgebrochen", e);
                return false;
            }
            Log.d("LoadBilddaten", "LoadBilddaten erfolgreich beendet");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Forgets a marker task that has finished, so later status checks see null.
            if (_taskMarker != null && _taskMarker.getStatus() == AsyncTask.Status.FINISHED) _taskMarker = null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
            // Clears the flag that doInBackground polls.
            running = false;
        }
    }

    public class Filefilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            // The extension test ignores case, so "IMG.JPG" and "a.jpeg" are both accepted.
            return ((filename.toLowerCase().endsWith(".jpg")) || filename.toLowerCase().endsWith(".jpeg"));
        }
    }

    /**
     * The constructor runs on the UI thread and captures the wrapper size and the visible region,
     * because views and map must be read there. doInBackground groups _bilderMitLocation into pins
     * and posts each marker back to the UI thread.
     */
    private class LoadMapMarker extends AsyncTask<String, Void, ArrayList<FotoPin>> {
        private volatile boolean running = true;
        private LatLngBounds _kartenbereich;
        private int _mapWrapperLayoutHeight;
        private int _mapWrapperLayoutWidth;
        private String _startMethode;
        private Context _context;

        public LoadMapMarker(String startMethode) {
            _startMethode = startMethode;
            _context = _mainWindow.getContext();
            _mapWrapperLayoutWidth = _mapWrapperLayout.getWidth();
            _mapWrapperLayoutHeight = _mapWrapperLayout.getHeight();

            _mapBounds = _map.getProjection().getVisibleRegion().latLngBounds;
            try {
                _kartenbereich = _map.getProjection().getVisibleRegion().latLngBounds;
            } catch (Exception e) {
            }
        }

        @Override
        protected ArrayList<FotoPin> doInBackground(String... strings) {
            Log.d("LoadMapMarker", "LoadMapMarker gestartet durch " + _startMethode);
            ArrayList<FotoPin> fotoPins = new ArrayList<>();
            ArrayList<FotoPin> sortedPins = new ArrayList<>();
            if (!_bilderGeladen || _map == null) {
                Log.d("LoadMapMarker", "LoadMapMarker wegen fehlender Voraussetzungen abgebrochen");
                return null;
            }

            try {
                //region Parameter
                Context mapContext = _context;
                float scale = mapContext.getResources().getDisplayMetrics().density;
                Rect rect = new Rect(0, 0, _mapWrapperLayoutWidth, _mapWrapperLayoutHeight);
                double deltaZwischen;
                int pin_size = mapContext.getResources().getInteger(R.integer.pin_size);

                if (_mapBounds.southwest.longitude > _mapBounds.northeast.longitude)
                    deltaZwischen = _mapBounds.southwest.longitude - _mapBounds.northeast.longitude;
                else
                    deltaZwischen = _mapBounds.northeast.longitude - _mapBounds.southwest.longitude;

                // Spacing padded by 4 px horizontally and 29 px vertically. For example, a span of
                // 0.02 degrees over 1000 px with a pin size of 50 and density 2 gives 0.00002 *
                // 104.5 = 0.00209 degrees of longitude, and 0.00002 * 129.5 = 0.00259 degrees of
                // latitude.
                minAbstandLng = (deltaZwischen / rect.width()) * (pin_size * scale + 0.5f + 4.0f);

                if (_mapBounds.southwest.latitude > _mapBounds.northeast.latitude)
                    deltaZwischen = _mapBounds.southwest.latitude - _mapBounds.northeast.latitude;
                else
                    deltaZwischen = _mapBounds.northeast.latitude - _mapBounds.southwest.latitude;

                minAbstandLat = (deltaZwischen / rect.height()) * (pin_size * scale + 0.5f + 29.0f);

                //endregion

                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Markers are removed on the UI thread and the pin dictionary is emptied
                        // here, so stale ids never point at new pins.
                        _map.clear();
                    }
                }));

                if (isCancelled() || !running)
                    throw new PendingIntent.CanceledException();

                ((Hashtable<String, FotoPin>) _dicFotopins).clear();
                if (isCancelled() || !running)
                    throw new PendingIntent.CanceledException();

                // On a normal run the images are grouped at once. After a folder change, the first
                // run only animates the camera to the bounds of all images and returns. The
                // camera-idle path then rebuilds with _mapAnimatedStartet set, and that second run
                // finds the bounds null and falls through to grouping.
                if (_initApp.get() && !_newFolderSelected) {
                    //Erstmaliger Aufruf
                } else if (_boundsAllGpsImages != null) {
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(_boundsAllGpsImages, 10);
                    _boundsAllGpsImages = null;
                    _mapAnimatedStartet = true;
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            _map.animateCamera(cu);
                        }
                    }));

                    Log.d("LoadMapMarker", "LoadMapMarker beendet (Kartenbereich aktualisiert)");
                    return null;
                }

                if (_bilderMitLocation.size() > 0) {
                    int zIndex = 1;
                    // Greedy grouping: each image joins the first existing pin whose location lies
                    // strictly inside a box of plus or minus the spacing around the image, or else
                    // it starts a new pin. A pin keeps the location of its first image. For
                    // example, with a spacing of 0.002, images at latitude 50.000 and 50.001 share
                    // a pin, and one at 50.003 starts another.
                    for (Bilddaten currentBild : _bilderMitLocation) {
                        //Alle Bilder durchgehen, mit allen Pins vergleichen, falls Bild enger als der Mindestabstand liegt, zu diesem hinzufügen

                        double currentLatLowerLimit, currentLatUpperLimit, currentLngLowerLimit, currentLngUpperLimit;
                        currentLatLowerLimit = currentBild.getLocation().latitude - minAbstandLat;
                        currentLatUpperLimit = currentBild.getLocation().latitude + minAbstandLat;
                        currentLngLowerLimit = currentBild.getLocation().longitude - minAbstandLng;
                        currentLngUpperLimit = currentBild.getLocation().longitude + minAbstandLng;

                        FotoPin currentPin = null;
                        for (FotoPin potentialPin : fotoPins) {

                            if (potentialPin.getCurrentGeoLocation() != null) {
                                if (potentialPin.getCurrentGeoLocation().latitude > currentLatLowerLimit && potentialPin.getCurrentGeoLocation().latitude < currentLatUpperLimit) {
                                    if (potentialPin.getCurrentGeoLocation().longitude > currentLngLowerLimit && potentialPin.getCurrentGeoLocation().longitude < currentLngUpperLimit) {
                                        currentPin = potentialPin;
                                        break;
                                    }
                                }
                            }
                        }

                        if (isCancelled() || !running)
                            throw new PendingIntent.CanceledException();

                        //Wenn currentPin bereits existiert, füge nur aktuelles Bild hinzu, ansonsten neuen Pin anlegen
                        if (currentPin == null) {
                            // Pins are numbered in creation order and the number becomes the
                            // marker z-index, so later pins draw above earlier ones.
                            currentPin = new FotoPin(mapContext, _map, getSupportFragmentManager());
                            currentPin.setCurrentBild(1);
                            currentPin.setBildlisteString(new ArrayList<>());
                            currentPin.getBildlisteString().add(currentBild.getDatei().getAbsolutePath());
                            currentPin.setBildliste(new ArrayList<>());
                            currentPin.getBildliste().add(currentBild);
                            currentPin.setCurrentGeoLocation(currentBild.getLocation());
                            currentPin.zIndex = zIndex;

                            if (isCancelled() || !running)
                                throw new PendingIntent.CanceledException();

                            fotoPins.add(currentPin);
                            zIndex++;
                        } else {

                            currentPin.getBildliste().add(currentBild);

                            if (isCancelled() || !running)
                                throw new PendingIntent.CanceledException();

                            currentPin.getBildlisteString().add(currentBild.getDatei().getAbsolutePath());
                        }

                        if (isCancelled() || !running)
                            throw new PendingIntent.CanceledException();
                    }


                    //Pins im sichtbaren Kartenbereich zuerst
                    for (FotoPin pin : fotoPins) {
                        if (_kartenbereich != null && _kartenbereich.contains(pin.getCurrentGeoLocation())) {
                            sortedPins.add(0, pin);
                        } else {
                            sortedPins.add(pin);
                        }
                    }


                    for (final FotoPin item : sortedPins) {
                        // The thumbnail is refreshed on the background thread before the marker is
                        // posted.
                        item.refreshFirstBitmap();

                        if (isCancelled() || !running)
                            throw new PendingIntent.CanceledException();

                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            @SuppressLint("LongLogTag")
                            public void run() {
                                TimingLogger timings = new TimingLogger("LoadMapMarker", "methodA");

                                //region Marker erstellen
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(item.getCurrentGeoLocation());
                                markerOptions.zIndex(item.zIndex);

                                timings.addSplit("1LoadMapMarker Marker");
                                Bitmap icon = item.GetMapIcon();
                                timings.addSplit("2LoadMapMarker Marker");
                                BitmapDescriptor bmd = BitmapDescriptorFactory.fromBitmap(icon);
                                timings.addSplit("3LoadMapMarker Marker");
                                markerOptions.icon(bmd);
                                timings.addSplit("4LoadMapMarker Marker");
                                //Icon exkl. Pin linksoben
                                markerOptions.anchor(0.0f, 0.0f);
                                markerOptions.alpha(0.7f);

                                Marker marker = _map.addMarker(markerOptions);
                                timings.addSplit("5LoadMapMarker Marker");
                                while (marker == null) {
                                }
                                item.setMapMarker(marker);
                                // The marker id keys the pin, so that the wrapper and the info
                                // window adapter can find the pin from a marker.
                                _dicFotopins.put(marker.getId(), item);
                                Log.d("LoadMapMarker", "LoadMapMarker Marker '" + marker.getId() + "' hinzugefügt");
                                timings.addSplit("6LoadMapMarker Marker");
                                timings.dumpToLog();
                                //endregion
                            }
                        }));

                        if (isCancelled() || !running)
                            throw new PendingIntent.CanceledException();

                    }

                    if (isCancelled() || !running)
                        throw new PendingIntent.CanceledException();

                }

                // From now on, runs keep the camera as it is until the next folder change.
                _initApp.set(true);
                Log.d("LoadMapMarker", "LoadMapMarker erfolgreich beendet");
                sortedPins.clear();
            } catch (PendingIntent.CanceledException ex) {
                Log.d("LoadMapMarker", "LoadMapMarker abgebrochen");
                Log.e("LoadMapMarker", "LoadMapMarker abgebrochen", ex);
                return null;
            } catch (Exception e) {
                sortedPins.clear();
                fotoPins.clear();
                Log.d("LoadMapMarker", "LoadMapMarker mit Fehler abgebrochen");
                Log.e("LoadMapMarker", "LoadMapMarker mit Fehler abgebrochen)", e);
                return null;
            }

            // onPostExecute ignores the list; the markers and the dictionary were already filled
            // on the UI thread.
            return fotoPins;
        }

        @Override
        protected void onPostExecute(final ArrayList<FotoPin> bilder) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }

    /**
     * true shows a reset progress bar and disables the folder button; false hides the progress and
     * enables the button; null hides it as well, shows the "aborted" toast and enables the button.
     */
    private void SetLoad(Boolean fertig) {
        if (fertig != null) {

            if (fertig) {
                _progressText.setVisibility(View.VISIBLE);
                _progress.setVisibility(View.VISIBLE);
                _progress.setProgress(0);
                _progressText.setText("");
                _btLoadDaten.setEnabled(false);
            } else {
                _progressText.setVisibility(View.GONE);
                _progress.setVisibility(View.GONE);
                _btLoadDaten.setEnabled(true);
            }
        } else {
            _progressText.setVisibility(View.GONE);
            _progress.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.LadenBilderAbgebrochen), Toast.LENGTH_SHORT).show();
            _btLoadDaten.setEnabled(true);
        }
        _btLoadDaten.refreshDrawableState();
    }
//endregion

    private void OnItemClick(BildDatenAdapter sender, int position) {

        // Wraps the clicked list image in a one-image FotoPin that never gets a map marker, only
        // so that it can be previewed.
        Bilddaten daten = _bildDatenAdapter.GetItem(position);

        if (daten != null) {
            FotoPin fotopin = new FotoPin(_mainWindow.getContext(), _map, getSupportFragmentManager());
            ArrayList<Bilddaten> bilddaten = new ArrayList<>();
            bilddaten.add(daten);
            fotopin.setBildliste(bilddaten);
            fotopin.setCurrentBild(1);
            ShowPictureView(fotopin);
        }
    }

    /**
     * Sends the file paths, the granted tree URIs and the 1-based current image to
     * PreviewActivity. The result comes back through onActivityResult to PreviewClosed.
     */
    public void ShowPictureView(FotoPin value) {

        _previewPin = value;
        Intent intent = new Intent(_mainWindow.getContext(), PreviewActivity.class);
        ArrayList<Bilddaten> dateiliste = value.getBildliste();

        ArrayList<String> dateinamen = new ArrayList<>();
        for (Bilddaten bild : dateiliste
        ) {
            dateinamen.add(bild.getDatei().getPath());
        }

        intent.putExtra("Daten", dateinamen);

        intent.putParcelableArrayListExtra("ContentUri", _uris);
        intent.putExtra("Position", value.getCurrentBild());


        startActivityForResult(intent, REQUEST_OPEN_PREVIEW);
    }

    private void PreviewClosed(int currentPosition, ArrayList<String> deleteGpsBilderListeDatei) {

        List<Bilddaten> deleteGpsList = new ArrayList<>();
        // Each returned path removes the first located image whose path matches, ignoring case,
        // from both the located list and the preview pin. The break right after the removal keeps
        // the loop from continuing over the changed list.
        for (String path : deleteGpsBilderListeDatei
        ) {
            for (Bilddaten bilddaten : _bilderMitLocation) {
                if (bilddaten.getDatei().getPath().equalsIgnoreCase(path)) {
                    _bilderMitLocation.remove(bilddaten);
                    deleteGpsList.add(bilddaten);

                    if (_previewPin != null) {
                        _previewPin.getBildliste().remove(bilddaten);
                    }
                    break;
                }
            }
        }

        if (_previewPin != null && _previewPin.getBildliste().size() > 0) {

            // The returned 1-based position is clamped to the shrunken list. For example, position
            // 5 with 3 images left becomes 3.
            int pos = currentPosition;
            if (pos > _previewPin.getBildliste().size())
                pos = _previewPin.getBildliste().size();
            _previewPin.setCurrentBild(pos);
        }

        _previewPin = null;

        if (deleteGpsBilderListeDatei != null && deleteGpsBilderListeDatei.size() > 0) {
            // Forces a rebuild even when the spacing is unchanged, because images left
            // _bilderMitLocation above. The removed images then lose their location and go to the
            // list.
            UpdateMarkers(true, "DeleteGpsBestaetigtClicked");
            for (Bilddaten bild : deleteGpsList) {
                bild.setLocation(null);
                _bildDatenAdapter.AddBild(bild);
            }
        }
        // Shows the list button again when the list gained items while the button was hidden; the
        // strip itself follows _showList.
        if (_bildDatenAdapter.getItemCount() > 0 && _showListButton.getVisibility() == View.GONE) {
            _showListButton.setVisibility(View.VISIBLE);

            if (_showList) {
                _bilderListe.setVisibility(View.VISIBLE);
                _showListButton.setRotation(180);
                _showListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                _showListButton.setRotation(0);
                _showListButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }


    }

    /**
     * Verschiebt ein Bild von der Liste der Fotos ohne Geodaten auf die Karte
     *
     * @param dateipfad
     * @param target
     */
    public void MoveFotoToLocation(CharSequence dateipfad, LatLng target) {

        String pfad = dateipfad.toString();
        Bilddaten bild = _bildDatenAdapter.GetItem(pfad);

        bild.setLocation(target);

        if (bild.SaveGps(this)) {
            FotoPin pin = new FotoPin(_mainWindow.getContext(), _map, getSupportFragmentManager());
            pin.setCurrentBild(1);
            ArrayList<String> strListe = new ArrayList<>();
            strListe.add(bild.getDatei().getAbsolutePath());
            pin.setBildlisteString(strListe);

            ArrayList<Bilddaten> liste = new ArrayList<>();
            liste.add(bild);

            pin.setBildliste(liste);
            pin.setCurrentGeoLocation(bild.getLocation());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(pin.getCurrentGeoLocation());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin.GetMapIcon()));
            markerOptions.anchor(0.0f, 0.0f);
            markerOptions.alpha(0.7f);
            Marker anPosition = _map.addMarker(markerOptions);

            // The image only moves out of the list when the map returned a marker.
            if (anPosition != null) {
                pin.setMapMarker(anPosition);
                _dicFotopins.put(anPosition.getId(), pin);
                _bildDatenAdapter.RemoveItem(bild);
                _bilderMitLocation.add(bild);
            }

            // An empty list also hides its toggle button.
            if (_bildDatenAdapter.getItemCount() == 0) {
                _showListButton.setVisibility(View.GONE);
                _bilderListe.setVisibility(View.GONE);
            }
        } else {
            bild.setLocation(null);
            Toast.makeText(this, getString(R.string.FehlerSpeichernGpsDaten), Toast.LENGTH_SHORT).show();
        }

    }
//endregion


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
