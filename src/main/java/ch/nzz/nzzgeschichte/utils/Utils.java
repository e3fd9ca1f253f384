/*
 * Static helpers for an issue-reading app: typed wrappers over one private "Nzz" SharedPreferences
 * file, storage paths for issue files and covers, choosing an issue's content or preview source,
 * loading cover images into Fresco views, and launching the reader with extras. PATH_DIR and
 * COVERS_DIR are shared static state that the build...FilePath methods fill on first use, so
 * callers need not call the init methods themselves. Helpers that reach the window manager cast
 * the Context to Activity, so they need an Activity context or they throw ClassCastException.
 */
package ch.nzz.nzzgeschichte.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import ch.nzz.nzzgeschichte.RootApplication;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Utils {

    /**
     * Issue directory ending in a separator; null until initPathDir runs, after which
     * buildIssueFilePath appends an issue id directly.
     */
    public static String PATH_DIR = null;
    /**
     * Cover directory ending in a separator; null until initCoversDir runs, and buildCoverFilePath
     * appends an issue id directly.
     */
    public static String COVERS_DIR = null;

    public static void setSettingsBoolean(Context context, String name, Boolean value) {
        // Every setter and getter uses this same "Nzz" file, so a value written under a name is
        // read back by the matching getter with that name.
        SharedPreferences settings = context.getSharedPreferences("Nzz", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // putBoolean takes a primitive, so a null Boolean here is unboxed and throws
        // NullPointerException; the getter's value_def has the same rule.
        editor.putBoolean(name, value).apply();
    }

    public static boolean getSettingsBoolean(Context context, String name, Boolean value_def) {
        SharedPreferences settings = context.getSharedPreferences("Nzz", Context.MODE_PRIVATE);
        return settings.getBoolean(name, value_def);
    }

    public static void setSettingsInt(Context context, String name, int value) {
        SharedPreferences settings = context.getSharedPreferences("Nzz", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value).apply();
    }

    public static int getSettingsInt(Context context, String name, int value_def) {
        SharedPreferences settings = context.getSharedPreferences("Nzz", Context.MODE_PRIVATE);
        return settings.getInt(name, value_def);
    }

    public static void setSettingsString(Context context, String name, String value) {
        SharedPreferences settings = context.getSharedPreferences("Nzz", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value).apply();
    }

    public static String getSettingsString(Context context, String name, String value_def) {
        SharedPreferences settings = context.getSharedPreferences("Nzz", Context.MODE_PRIVATE);
        return settings.getString(name, value_def);
    }

    /**
     * Initialize {@link Utils#PATH_DIR} with the "issues" folder in the external files directory,
     * or a fallback path when external storage is not available.
     */
    public static void initPathDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, which selects the
        // fixed fallback below.
        if (context.getExternalFilesDir(null) != null) {
            PATH_DIR = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "issues" + File.separator;
            // create Folders if it doesn't exists
            File pathDirFile = new File(PATH_DIR);
            if (!pathDirFile.exists()) {
                // The mkdirs result is not checked; PATH_DIR keeps the built path either way.
                pathDirFile.mkdirs();
            }
        } else {
            // Fallback is the fixed path "/mnt/sdcard/" and no folder is created for it.
            PATH_DIR = File.separator + "mnt" + File.separator + "sdcard" + File.separator;
        }
    }


    public static String buildIssueFilePath(Context context, String issueId) {
        // Lazy init happens once per process, so a later change in storage availability is not
        // picked up; with external storage, issue id "123" yields ".../files/issues/123".
        if (PATH_DIR == null) {
            initPathDir(context);
        }
        return PATH_DIR + issueId;
    }

    public static void initCoversDir(Context context) {
        if (context.getExternalFilesDir(null) != null) {
            // Covers go into a "covers" folder under the external cache directory rather than the
            // files directory used for issues.
            COVERS_DIR = context.getExternalCacheDir().getAbsolutePath() + File.separator + "covers" + File.separator;
            // create Folders if it doesn't exists
            File pathDirFile = new File(COVERS_DIR);
            if (!pathDirFile.exists()) {
                pathDirFile.mkdirs();
            }
        } else {
            COVERS_DIR = File.separator + "mnt" + File.separator + "sdcard" + File.separator;
        }
    }

    public static String buildCoverFilePath(Context context, String issueId) {
        // Same lazy init as buildIssueFilePath; the first call fixes COVERS_DIR for the process.
        if (COVERS_DIR == null) {
            initCoversDir(context);
        }
        return COVERS_DIR + issueId;
    }


    public static SourceKiosk getSourceKiosk(Context context, IssueKiosk issue) {
        SourceKiosk result = null;

        // Acquired issues ask for the full CONTENT source and all others for the PREVIEW source;
        // whatever getBestSource returns, including null, is passed through.
        if (issue.isAcquired()) {
            result = RootApplication.getIssuesService().getBestSource(context, issue, SourceInfo.SourceType.CONTENT);
        } else {
            result = RootApplication.getIssuesService().getBestSource(context, issue, SourceInfo.SourceType.PREVIEW);
        }

        return result;
    }

    public static int getMaxWidthForSpan(Context context, int numberOfColumn) {
        // We check with the faster method the screen size
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point sizeP = new Point();
        display.getSize(sizeP);
        // We compute the number of pixels per cell depending on display resolution
        return sizeP.x / numberOfColumn;
    }


    /**
     * return the number of column for the grid view, which is the given value
     *
     * @return the number of column
     */
    public static int getNumberOfColumnDisplay(Context context, int defaultValue) {
        ((Activity) context).getWindowManager().getDefaultDisplay();

        return defaultValue;
    }




    public static void loadCover(Context context, Object model, SimpleDraweeView imageView) {
        // CoverManager turns the model and a fixed 746 x 1024 size into a URL, which the Fresco
        // view then loads from the parsed URI.
        final String coverURL = CoverManager.getInstance(context).getCoverURL(model, new Point(746, 1024));

        imageView.setImageURI(Uri.parse(coverURL));

    }


    public static void loadCover(Context context, Object model, int resolution, SimpleDraweeView imageView) {
        // Same as the other overload but requests a square cover of resolution x resolution.
        final String coverURL = CoverManager.getInstance(context).getCoverURL(model, new Point(resolution, resolution));

        imageView.setImageURI(Uri.parse(coverURL));

    }



    public static void startReader(final Activity activity, String ralvavanReferenceKey, String issueId, String fileURI,
                                   @Nullable final String titleIdDisplayed , final String zaveID, final ReaderLocation readerLocation) {
        // The factory to generate Intent
        IReaderFactory rf = new ReaderFactory(activity, fileURI);
        rf.putExtraIntegrityInfo(ralvavanReferenceKey, issueId);
        // The listener receives either the built Intent or an exception; the reader activity is
        // only started from the success callback.
        rf.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent params) {
                // An Intent aimed at the generic ReaderActivity is redirected to
                // ReaderPrivateActivity; Intents for any other reader class keep their target.
                if (params.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
                    params.setClass(activity, ReaderPrivateActivity.class);
                }

                // Clipping gestures are turned off for every launch made through this method.
                params.putExtra("ExtraOptionClippingGestureEnable", false);

                // An empty title is treated like null, so the extra is only set for a non-empty
                // value.
                if (titleIdDisplayed != null && !titleIdDisplayed.isEmpty()) {
                    params.putExtra("ExtraTitleID", titleIdDisplayed);
                }
                // The id extra is put even when zaveID is null, unlike the title and location.
                params.putExtra("ExtraUniqueZaveID", zaveID);
                if(readerLocation != null) {
                    params.putExtra("readerLocation", readerLocation);
                }
                activity.startActivity(params);
            }

            @Override
            public void onDocTypeDeterminationException(Exception exception) {
                // Failures are only logged; no activity starts and the caller is not told.
                Log.d("LogDB", "exeption : " + exception);
            }
        });
    }

    public static ReaderLocation getReaderLocation(@Nullable Map<String, Object> extras) {
        ReaderLocation readerLocation = null;
        // A null or empty map yields a null location.
        if(extras != null && !extras.isEmpty()) {
            // The three clipping keys take precedence over a stored "readerLocation", and all
            // three must be present; the key "clippingPageInex" must match how it was written.
            if(extras.containsKey("clippingArticleIndex") && extras.containsKey("clippingPageInex") &&
                    extras.containsKey("clippingSpreadIndex")) {
                // Each value is cast to int through Integer, so a missing unboxable value (null or
                // another type) throws rather than falling back.
                readerLocation = new PagePositionLocation((int) extras.get("clippingArticleIndex"),
                        (int) extras.get("clippingPageInex"), (int) extras.get("clippingSpreadIndex"));
                ((PagePositionLocation) readerLocation).setSectionEnabled(false);
            } else if(extras.containsKey("readerLocation")) {
                // The stored object must already be a ReaderLocation or this cast throws
                // ClassCastException.
                readerLocation = (ReaderLocation) extras.get("readerLocation");
            }
        }
        return readerLocation;
    }



    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor, and 160f keeps it a float division: at 480 dpi the
        // scale is 3, so 300 px becomes 100 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static float convertDpToPixel(float dp, Context context){
        // Get the screen's density scale
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Convert the dps to pixels, based on density scale
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static String dateFormat(Date date) {

        // Uses the default locale, giving the full month name and year, e.g. "mars 2015" in
        // French.
        DateFormat df = new SimpleDateFormat("MMMM yyyy");
        String returnString = df.format(date);

        // Upper-cases only the first character, so "mars 2015" becomes "Mars 2015"; months already
        // capitalised are unchanged.
        returnString = returnString.substring(0, 1).toUpperCase() + returnString.substring(1);

        return returnString;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and a network that
        // is still connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
