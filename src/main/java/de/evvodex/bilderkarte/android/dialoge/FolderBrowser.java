/*
 * Lets the user pick a directory by walking the file system in an AlertDialog. chooseDirectory
 * builds the list view, the dialog and its OK button, then calls Wechsle for the start folder and
 * only then shows the dialog. Wechsle is the one place that changes the shown folder: it refills
 * _unterordner, notifies the adapter and retitles the dialog. _ordner is the shared state; the row
 * click resolves names against it, and OK hands its absolute path to the listener.
 */
package de.evvodex.bilderkarte.android.dialoge;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.evvodex.bilderkarte.android.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Directory chooser for systems without the document tree picker. It lists the subfolders of a
 * folder; a tap on one steps into it, ".." steps back up, and OK hands on the shown folder.
 */
public class FolderBrowser {
    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private static final String NACH_OBEN = "..";
    private final Context _context;
    private final ChosenDirectoryListener _listener;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the one adapter keeps
     * showing it.
     */
    private final ArrayList<String> _unterordner = new ArrayList<>();
    private ArrayAdapter<String> _adapter;
    private AlertDialog _dialog;
    /**
     * Folder currently shown; set only by Wechsle and read by the row click and the OK button.
     */
    private File _ordner;

    public FolderBrowser(Context context, ChosenDirectoryListener listener) {
        _context = context;
        _listener = listener;
    }

    /**
     * Without a readable start folder the dialog opens at the external storage.
     */
    public void chooseDirectory(String dir) {
        // Both a null path and a path that is not a directory, such as a deleted folder, fall back
        // to external storage.
        File start = (dir == null) ? null : new File(dir);
        if (start == null || !start.isDirectory())
            start = Environment.getExternalStorageDirectory();

        // _adapter has to exist before the first Wechsle, which calls notifyDataSetChanged on it.
        _adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _unterordner);
        ListView liste = new ListView(_context);
        liste.setAdapter(_adapter);
        liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = _unterordner.get(position);
                // In /a a tap on "b" shows /a/b, and ".." in /a/b shows /a; the ".." row exists
                // only when there is a parent, so getParentFile is not null here.
                Wechsle(NACH_OBEN.equals(name) ? _ordner.getParentFile() : new File(_ordner, name));
            }
        });

        _dialog = new AlertDialog.Builder(_context)
                .setTitle(start.getAbsolutePath())
                .setView(liste)
                .setPositiveButton(_context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _listener.onChosenDir(_ordner.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Wechsle also sets the dialog title, so it has to run after create().
        Wechsle(start);
        _dialog.show();
    }

    private void Wechsle(File ordner) {
        _ordner = ordner;
        _unterordner.clear();
        // A root folder has no parent and so gets no ".." row.
        if (ordner.getParentFile() != null)
            _unterordner.add(NACH_OBEN);
        // listFiles gives null when the folder cannot be read, which leaves at most the ".." row.
        File[] ordnerListe = ordner.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (ordnerListe != null) {
            ArrayList<String> namen = new ArrayList<>();
            for (File f : ordnerListe) namen.add(f.getName());
            // String order puts upper case first, e.g. "Zoo" before "alben"; ".." stays on top
            // because it is added before the sort.
            Collections.sort(namen);
            _unterordner.addAll(namen);
        }
        _adapter.notifyDataSetChanged();
        _dialog.setTitle(ordner.getAbsolutePath());
    }
}
