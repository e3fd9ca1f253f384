package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.RightBottomShadowImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Caches cover and image URLs by identifier, kept in memory and persisted to SharedPreferences.
 * One instance is shared for the process and keeps the first context passed in.
 */
public class CoverManager {

    // CoverManager instance
    private static CoverManager sInstance = null;

    private Map<String, String> _coversURL;

    private KioskKitController _kkController;

    /**
     * A single builder is reused for every cover ID. toString returns a new String, so the IDs
     * already returned are not affected.
     */
    private StringBuilder _coverIDBuilder;

    private Context _context;

    private static final String PREFS_NAME = "CoverSharedPreferences";

    /**
     * Gets the <code>CoverManager</code> instance.
     *
     * @param context Application context.
     * @return Returns the single <code>CoverManager</code> instance.
     */
    public static CoverManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CoverManager(context);
        }
        return sInstance;
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    private CoverManager(Context context) {
        _context = context;
        _coversURL = new HashMap<String, String>();
        _coverIDBuilder = new StringBuilder();
        _kkController = KioskKitController.getInstance(context);
        // Loads persisted URLs at construction, so a cached URL survives a restart.
        load();
    }

    /**
     * Gets covers' absolute Url depending on the cover's format (matching the density policy).
     *
     * @param model
     * @param coverSize <code>Point</code>
     * @return final image URL
     */
    public String getCoverURL(Object model, Point coverSize) {

        String coverIdentifier = getCoverID(model, coverSize);
        return this.getCoverURL(model, coverSize, coverIdentifier);

    }

    /**
     * Gets covers' absolute Url depending on the cover's format (matching the density policy).
     *
     * @param model
     * @return final image URL
     */
    public String getCoverURL(Object model, Point coverSize, String coverIdentifier) {

        // A cached URL is returned without contacting the kit.
        String finalCoverURL = _coversURL.get(coverIdentifier);

        if (finalCoverURL == null) {
            // An unknown model type or a null id yields "", and nothing is cached for it.
            finalCoverURL = "";
            if (model instanceof Issue) {
                Issue issue = (Issue) model;
                if (issue != null && issue.getId() != null) {
                    finalCoverURL = _kkController.getImageUrl(issue.getCoverId(), coverSize);
                    _coversURL.put(coverIdentifier, finalCoverURL);

                    // After a miss, drops cached keys for this issue id whose "*version*" differs
                    // from the current version. The new key carries the current version, so it
                    // stays.
                    Iterator<Map.Entry<String, String>> iter = _coversURL.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        if (entry.getKey().startsWith(issue.getId() + "*") && !entry.getKey().contains("*" + issue.getVersion() + "*")) {
                            iter.remove();
                        }
                    }
                }
            } else if (model instanceof Title) {
                Title title = (Title) model;
                if (title != null && title.getId() != null) {
                    finalCoverURL = _kkController.getUrlForImageTitleWithId(title.getId(), coverSize);
                    _coversURL.put(coverIdentifier, finalCoverURL);
                }
            } else if (model instanceof Source) {
                Source source = (Source) model;
                if (source != null && source.getId() != null) {
                    // Assumes the source has at least one image; only the first one is used.
                    finalCoverURL = _kkController.getImageUrl(source.getImageList().get(0), coverSize);
                    _coversURL.put(coverIdentifier, finalCoverURL);


                    Iterator<Map.Entry<String, String>> iter = _coversURL.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        if (entry.getKey().startsWith(source.getId() + "*") && !entry.getKey().contains("*" + source.getVersion() + "*")) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        return finalCoverURL;
    }

    /**
     * Gets Image absolute Url depending on the image identificator.
     *
     * @param imageId The identifier of the image.
     * @return final image URL
     */
    public String getImageURL(String imageId, Point imageSize, String coverIdentifier) {

        String finalCoverURL = _coversURL.get(coverIdentifier);

        if (finalCoverURL == null) {
            finalCoverURL = _kkController.getImageUrl(imageId, imageSize);
            _coversURL.put(coverIdentifier, finalCoverURL);
        }

        return finalCoverURL;
    }

    public String getCoverURL(String coverId) {
        return _coversURL.get(coverId);
    }

    /**
     * Generates the cover ID for a given model.
     *
     * @param model     <code>Object</code> (<code>Issue</code>, <code>Title</code> or <code>Source</code>)
     * @param coverSize <code>Point</code>
     * @return Returns the cover ID for a given model.
     */
    public String getCoverID(Object model, Point coverSize) {
        // Any other model gives "".
        _coverIDBuilder.setLength(0);
        // Issue ID format: id*version*xy. Example: id "42", version 3, size 120x160 gives
        // "42*3*120160".
        if (model instanceof Issue) {
            Issue issue = (Issue) model;

            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(issue.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(issue.getVersion());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(coverSize.x);
            _coverIDBuilder.append(coverSize.y);
        } else if (model instanceof Title) {
            Title title = (Title) model;

            // Titles have no version, so the key is id**xy. Example: "7**120160".
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(title.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(coverSize.x);
            _coverIDBuilder.append(coverSize.y);
        } else if (model instanceof Source) {
            Source source = (Source) model;

            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(source.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(source.getVersion());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(coverSize.x);
            _coverIDBuilder.append(coverSize.y);
        }

        return _coverIDBuilder.toString();
    }

    /**
     * Finds a stored cover identifier starting with the given issue identifier and "*".
     *
     * @param issueId The issue identifier.
     * @return The last matching cover identifier, or null if none.
     */
    public String getAvailableCoverId(String issueId) {
        String result = null;
        Set<String> keyCollection = _coversURL.keySet();

        // HashMap order is unspecified, so with several matching keys, which one is returned is
        // not defined.
        for (String key : keyCollection) {
            if (key.startsWith(issueId + "*")) {
                result = key;
            }
        }
        return result;
    }

    /**
     * Check if the identifier already contains a URL.
     *
     * @param coverIdentifier The image identifier
     * @return True if the URL is already defined, otherwise false.
     */
    public boolean containsCoverURL(String coverIdentifier) {
        return _coversURL.containsKey(coverIdentifier);
    }

    public void save() {

        SharedPreferences sharedPrefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        // Keys evicted from memory are dropped from the file too.
        sharedPrefsEditor.clear();

        for (String s : _coversURL.keySet()) {
            sharedPrefsEditor.putString(s, _coversURL.get(s));
        }

        // commit writes to disk synchronously on the caller's thread.
        sharedPrefsEditor.commit();

    }

    public void load() {
        SharedPreferences sharedPrefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The cast assumes this file holds only strings, which is the only type save writes.
        Map<String, String> map = (Map<String, String>) sharedPrefs.getAll();

        for (String s : map.keySet()) {
            _coversURL.put(s, map.get(s));
        }
    }

    /**
     * Build the default image processor to render shadow.
     *
     * @param c The current context.
     * @return The image processor.
     */
    public static ImageProcessor buildShadowImageProcessor(Context c) {
        ShadowImageProcessor imageProcessor = new ShadowImageProcessor();
        // 4 dp converted to pixels for the device density, e.g. 8 px at density 2.0.
        imageProcessor.setShadowSize(Pixels.convertDipsToPixels(c, 4));
        // Alpha 120 of 255, about 47% opaque black.
        imageProcessor.setShadowColor(Color.argb(128 - 8, 0, 0, 0));
        return imageProcessor;
    }

    /**
     * Build the  image processor to render right bottom shadow.
     *
     * @param c The current context.
     * @return The image processor.
     */
    public static ImageProcessor buildRightBottomShadowImageProcessor(Context c, int shadowSize) {
        RightBottomShadowImageProcessor imageProcessor = new RightBottomShadowImageProcessor();
        imageProcessor.setShadowSize(shadowSize);
        imageProcessor.setShadowColor(Color.argb(128 - 8, 0, 0, 0));
        return imageProcessor;
    }
}
