package de.evvodex.bilderkarte.android;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * File paths of the tree URIs that the system folder picker (external storage documents
 * provider) returns.
 */
public class FileUtil {

    /**
     * The tree's document id is "volume:relative/path". The primary volume lies at the external
     * storage directory, any other volume at /storage/volume, e.g. "1A2B-3C4D:DCIM" gives
     * "/storage/1A2B-3C4D/DCIM".
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int trenner = documentId.indexOf(':');
        String volumeId = (trenner < 0) ? documentId : documentId.substring(0, trenner);
        String relativ = (trenner < 0) ? "" : documentId.substring(trenner + 1);

        File volume = "primary".equalsIgnoreCase(volumeId)
                ? Environment.getExternalStorageDirectory()
                : new File("/storage", volumeId);
        return relativ.isEmpty() ? volume.getAbsolutePath() : new File(volume, relativ).getAbsolutePath();
    }
}
