/*
 * Builds the kiosk's storage paths. Computing an issue's folder also fills the shared issues and
 * covers folder fields, so both fields stay null until the first call.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import java.io.File;

public class KioskConstants {

    /**
     * The folders of the issues and of the covers, ending with a separator; set by
     * buildIssueFilePath.
     */
    public static String PATH_DIR = null;
    public static String COVERS_DIR = null;

    /**
     * @return the path of the issue's folder, in the "issues" folder of the external files (the
     * app's files when there is no external storage).
     */
    public static String buildIssueFilePath(Context context, String id) {
        File files = context.getExternalFilesDir(null);
        File cache = context.getExternalCacheDir();
        // Either directory is null when shared storage is unavailable. Falling back to internal
        // storage keeps both paths non-null.
        files = files != null ? files : context.getFilesDir();
        cache = cache != null ? cache : context.getCacheDir();
        PATH_DIR = files.getAbsolutePath() + File.separator + "issues" + File.separator;
        COVERS_DIR = cache.getAbsolutePath() + File.separator + "covers" + File.separator;
        return PATH_DIR + id;
    }
}
