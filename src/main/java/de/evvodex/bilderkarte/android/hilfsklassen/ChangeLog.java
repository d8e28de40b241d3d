/*
 * Decides whether the installed versionName differs from the one stored last time, and builds a
 * dialog with the raw changelog text. The constructor reads the stored value and overwrites it at
 * once, so firstRun answers from the value kept in memory, and a ChangeLog built later, even on
 * the same start, reports false.
 */
package de.evvodex.bilderkarte.android.hilfsklassen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import de.evvodex.bilderkarte.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the changes of this version once, on the first start after an install or update. The last
 * version seen is kept in the default SharedPreferences.
 */
public class ChangeLog {
    private static final String VERSION_KEY = "ChangeLogVersion";
    private final Activity _activity;
    private final String _lastVersion;
    private String _thisVersion = "";

    /**
     * Reading marks this version as seen, so the next start is no longer a first run.
     */
    public ChangeLog(Activity activity) {
        _activity = activity;
        try {
            _thisVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ChangeLog", "Version nicht gefunden", e);
        }
        SharedPreferences einstellungen = PreferenceManager.getDefaultSharedPreferences(activity);
        _lastVersion = einstellungen.getString(VERSION_KEY, "");
        // The old value is read before it is overwritten; apply stores the new one without waiting
        // for the write.
        einstellungen.edit().putString(VERSION_KEY, _thisVersion).apply();
    }

    public boolean firstRun() {
        // Any difference counts, including a downgrade; after a fresh install the stored default
        // "" differs from a set version name.
        return !_lastVersion.equals(_thisVersion);
    }

    public AlertDialog getLogDialog() {
        return new AlertDialog.Builder(_activity)
                .setTitle(_activity.getString(R.string.VersionX, _thisVersion))
                .setMessage(LeseText())
                .setPositiveButton(_activity.getString(R.string.Ok), null)
                .create();
    }

    private String LeseText() {
        try (InputStream in = _activity.getResources().openRawResource(R.raw.changelog)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The raw resource is decoded as UTF-8; on a read error the dialog message is empty.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("ChangeLog", "Änderungen nicht gelesen", e);
            return "";
        }
    }
}
