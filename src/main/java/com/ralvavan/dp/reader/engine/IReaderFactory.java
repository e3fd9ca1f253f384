/*
 * Defines the contract for a factory that works out which kind of reader can open a document and
 * builds the Intent that launches it. Callers gather launch options through the putExtra overloads
 * and dedicated setters, then call start, which delivers the Intent through an EventsListener.
 * Type detection also reports through an EventsListener, either as a Reader value or as an
 * exception. The string constants are the Intent extra keys shared between the launching side and
 * the reader.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.io.Serializable;

public abstract class IReaderFactory {

    /**
     * These values are the literal keys the reader looks up, so changing a string breaks the
     * handoff even though the constant name stays the same.
     */
    public static final String READER_EXTRA_ISSUE_ID = "ExtraIssueID";
    public static final String READER_EXTRA_UNIQUE_ZAVE_ID = "ExtraUniqueZaveID";
	public static final String READER_EXTRA_OPTION_USER_SCALABLE = "ExtraOptionUserScalable";
	public static final String READER_EXTRA_OPTION_LOG_FILE_NAME = "ExtraOptionLogFile";
    public static final String READER_EXTRA_HISTORY_ENTRY = "ExtraHistoryEntry";

    public static final String READER_EXTRA_OPTION_DEBUG = "ExtraDebug";

    public static final String READER_EXTRA_ANDROID_HASH = "ExtraAndroidHash";
    public static final String READER_EXTRA_DOC_PATH = "ExtraDocumentPath";
    public static final String READER_EXTRA_OPTION_GLASSPANE_BARS = "ExtraGlasspaneBars";
    public static final String READER_EXTRA_OPTION_FORCE_SCREEN_FRAME = "ExtraForceScreenFrame";
    public static final String READER_EXTRA_OPTION_LOG_ENABLE = "ExtraOptionLogEnable";
    public static final String READER_EXTRA_OPTION_ISSUE_DATA = "ExtraIssueData";
    public static final String READER_EXTRA_OPTION_CLIPPING_GESTURE_ENABLE = "ExtraOptionClippingGestureEnable";
    public static final String READER_EXTRA_OPTION_LOADING = "ExtraOptionLoading";
	public static final String READER_EXTRA_OPTION_USER_DATA = "ExtraUserData";
	public static final String READER_EXTRA_OPTION_STATS_SETTINGS = "ExtraStatsSettings";
	public static final String READER_EXTRA_OPTION_STATS_FACTORY = "ExtraStatsFactory";
    public static final String READER_EXTRA_GO_TO_LOCATION = "readerLocation";
    public static final String READER_EXTRA_OPTION_IGNORE_GUIXML = "ExtraIgnoreGUIXML";
    /**
     * The reader activity's class name as a string, so an Intent can target it by name.
     */
    public static final String READER_CLASS_NAME = "com.ralvavan.dp.reader.ReaderActivity";
    public static final String READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL = "ExtraQuizzConnectionModel";
    public static final String READER_EXTRA_OPTION_ANNOTATION_CONNECTION_MODEL = "ExtraAnnotationConnectionModel";
    public static final String READER_EXTRA_OPTION_CLIPPING_ACTIVITY = "ExtraOptionClippingActivity";
    public static final String READER_EXTRA_OPTION_QUIZZ_REQUEST_CONTROLLER = "ExtraQuizzRequestController";

    /**
     * The kinds of reader a document can be routed to.
     */
    public enum Reader {
        COMICS_SCREEN(1),
        COMICS_ANIME(2),
        MAGAZINES(3);

        /**
         * The explicit codes are 1 to 3 and differ from ordinal(), which runs from 0 to 2.
         * Anything that stores or compares codes should use getType.
         */
        private int _type;
        private Reader(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }
    }

    /**
     * Response object
     */
    public interface EventsListener<T> {
        /**
         * Type has been detected
         * @param detectedObject Object returned by corresponding factory
         */
        void onDocTypeDetermined(T detectedObject);

        /**
         * An error occurred while determining type
         * @param e the error that occurred
         */
        void onDocTypeDeterminationException(Exception e);
    }

    /**
     * Determines the type of reader able to read the provided document and reports it through the callback.
     */
    public abstract void getReaderForDocumentPath(final Context context,String filePath, final EventsListener<Reader> callback);

    /**
     * The blocking counterpart of getReaderForDocumentPath. It signals failure by throwing instead
     * of through a listener.
     */
    protected abstract Reader getReaderForDocumentPathSynchronous(Context context, String filePath) throws Exception;

    /**
     * Delivers an intent to open the reader through the callback.
     */
    public abstract void start(final EventsListener<Intent> callback);

    /*
    Intent extra setters
     */
    public abstract void putExtraDebug(String path);

    /**
     * Records an Android hash together with the document's file path.
     */
    public abstract void putExtraIntegrityInfo(String androidHash, String filePath);

    /**
     * There is one overload per value type, each stored under the given extra key.
     */
    public abstract void putExtra(String name, String value);

    public abstract void putExtra(String name, int value);

    public abstract void putExtra(String name, double value);

    public abstract void putExtra(String name, boolean value);

    public abstract void putExtra(String name, long value);

    public abstract void putExtra(String name, Serializable value);

    public abstract void putExtra(String name, Parcelable value);

    /**
     * Sets the location to open at and the history entry through dedicated setters instead of raw
     * keys.
     */
    public abstract void putExtraLocation(ReaderLocation value);

    public abstract void putExtraHistoryEntry(DocumentHistoryEntry entry);

    /**
     * Register stat operation factory to use for custom tracking operations.
     * @param factory the {@link StatOperationFactory} to store for later use
	 * @param settings the stat settings to use
	 */
	public abstract void registerCustomStats(StatOperationFactory factory, StatSettings settings);
}
