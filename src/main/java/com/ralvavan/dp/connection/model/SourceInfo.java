package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.zave.ZavePart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which represents a {@link IssueInfo} Source Element.
 */
public class SourceInfo implements Serializable {

    /**
     * Used only as the label at the start of toString().
     */
    private static String LOG_TAG = "SourceInfo";

    //Serial Version UID
    private static final long serialVersionUID = -6269226345399473104L;

    /**
     * Enumeration which represent the screen density of the device.
     */
    public enum SourceScreenDensity {
        /**
         * LDPI represents the low density of the screen.
         */
        LDPI,

        /**
         * MDPI represents the medium density of the screen.
         */
        MDPI,

        /**
         * HDPI represents the high density of the screen.
         */
        HDPI,

		/**
		 * XHDPI represents the ultra high density of the screen.
		 */
		XHDPI;

        /**
         * {@link SourceScreenDensity} size.
         */
		public static final int Size = 4;
    }

    /**
     * Enumeration which represents the screen size of the device.
     */
    public enum SourceScreenSize {
        /**
         * SMALL size device.
         */
        SMALL,

        /**
         * NORMAL size device.
         */
        NORMAL,

        /**
         * LARGE size device.
         */
        LARGE,

        /**
         * XLARGE size device.
         */
        XLARGE,

        /**
         * XXLARGE size device.
         */
        XXLARGE;

        /**
         * {@link SourceScreenSize} size.
         */
        public static final int Size = 5;

    }

    /**
     * Enumeration which represents the type of source.
     */
    public enum SourceType {
        /**
         * Content type
         */
        CONTENT,

        /**
         * Preview type
         */
        PREVIEW;

        /**
         * {@link SourceType} size.
         */
        public static final int Size = 2;
    }

    /**
     * Enumeration which represents the kind of source.
     */
    public enum SourceKind {
        /**
         * Source that has only one resource-part.
         */
        SINGLE_PART,

        /**
         * Source that has multiple resource-parts.
         */
        MULTI_PART;

        /**
         * {@link SourceKind} size.
         */
        public static final int Size = 2;
    }

    /**
     * parseInfo maps the lowercase "format" strings onto these constants, and any other value
     * becomes UNKNOW. Size is a hand-kept count and must match the number of constants.
     */
    public enum SourceFormatType {
        /**
         * AveMag format.
         */
        AVEMAG,

        /**
         * Avepdf format.
         */
        AVEPDF,

        /**
         * Unknow format.
         */
        UNKNOW,

        /**
         * Avecomics format.
         */
        AVECOMICS,

        /**
         * Avecomics amimated format.
         */
        AVECOMICSANIMATED,

        /**
         * Aveepub format.
         */
        AVEEPUB,

        /**
         * epub format.
         */
        EPUB;

        /**
         * {@link SourceFormatType} size.
         */
        public static final int Size = 7;
    }

    /**
     * Version
     */
    protected int _version;

    /**
     * Id.
     */
    protected String _id;

    /**
     * The url.
     */
    protected String _url;

    /**
     * If this is a test source.
     */
    protected boolean _test;

    /**
     * The Hash. (raw issue hash)
     */
    protected String _hash;

    /**
     * UBIH. (App hash + Issue hash to protect issue between application).
     */
    protected String _hashUBIH;

    /**
     * The type of the source.
     */
    protected SourceType _type;

    /**
     * Kind of source.
     */
    protected SourceKind _kind;

    /**
     * Source format type.
     */
    protected SourceFormatType _formatType;

    /**
     * Screen density of the source (ldpi, mdpi, hdpi, xhdpi).
     */
    protected SourceScreenDensity _screenDensity;

    /**
     * Screen size of the source (small, normal, large, xlarge, 2xlarge).
     */
    protected SourceScreenSize _screenSize;

    /**
     * Filesize of the source.
     */
    protected long _fileSize;

    /**
     * Resolution for images of the source.
     */
    protected String _resolution;

    /**
     * ManifestId.
     */
    protected String _manifestId;

    /**
     * Parts.
     */
    protected List<ZavePart> _parts;

    /**
     * Screen diagonal.
     */
    protected float _screenDiagonal;

    /**
     * The list of image ids.
     */
    protected List<String> _imageIds;

    /**
     * Defaults differ from parseInfo's fallbacks. Here density is LDPI, size is NORMAL and version
     * is 0, whereas parseInfo falls back to HDPI, LARGE and -1. Resolution is left null here.
     */
    public SourceInfo() {
        _id = "";
        _url = "";
        _test = false;
        _hash = "";
        _hashUBIH = "";
        _type = SourceType.CONTENT;
        _kind = SourceKind.SINGLE_PART;
        _formatType = SourceFormatType.UNKNOW;
        _screenDensity = SourceScreenDensity.LDPI;
        _screenSize = SourceScreenSize.NORMAL;
        _imageIds = new ArrayList<String>();
        _screenDiagonal = 0;
        // -1 is the same value parseInfo uses when "filesize" is absent.
        _fileSize = -1;
        _manifestId = "";
        _parts = new ArrayList<ZavePart>();
    }

    /**
     * Copy constructor.
     *
     * @param cloneFrom
     */
    public SourceInfo(SourceInfo cloneFrom) {
        _id = cloneFrom.getId();
        _url = cloneFrom.getUrl();
        _test = cloneFrom.isTest();
        _hash = cloneFrom.getHash();
        _hashUBIH = cloneFrom.getHashUBIH();
        _type = cloneFrom.getType();
        _kind = cloneFrom.getKind();
        _formatType = cloneFrom.getFormatType();
        _screenDensity = cloneFrom.getScreenDensity();
        _screenSize = cloneFrom.getScreenSize();
        _screenDiagonal = cloneFrom.getScreenDiagonal();
        _fileSize = cloneFrom.getFileSize();
        _manifestId = cloneFrom.getManifestId();
        _resolution = cloneFrom.getResolution();
        // The parts list is shared with cloneFrom, not copied, so adding or removing a part shows
        // up in both objects.
        _parts = cloneFrom.getParts();
        // Image ids get their own list. This throws NullPointerException if cloneFrom holds a null
        // list.
        _imageIds = new ArrayList<String>(cloneFrom.getImageIds());
        _version = cloneFrom.getVersion();
    }

    /**
     * Every field is filled by parseInfo, so the fallbacks it applies for missing keys hold here
     * too.
     */
    public SourceInfo(Map<String, Object> sourceDataMap, String applicationId, String issueId) {
        parseInfo(sourceDataMap, applicationId, issueId);
    }


    /**
     * Parse the info of the {@link SourceInfo}.
     *
     * @param sourceDataMap the map of source data.
     * @param applicationId the application id.
     * @param issueId       the issue id.
     */
    public void parseInfo(@NonNull Map<String, Object> sourceDataMap, @NonNull String applicationId,
            @NonNull String issueId) {
        // Missing keys fall back to the given defaults, so id, url, hash and manifestId are never
        // left unset by this step.
        _id = CollectionsUtils.optStringFromMap(sourceDataMap, "id", "");
        _url = CollectionsUtils.optStringFromMap(sourceDataMap, "url", "");
        _test = CollectionsUtils.optBooleanFromMap(sourceDataMap, "test", false);
        _hash = CollectionsUtils.optStringFromMap(sourceDataMap, "hash", "");
        _manifestId = CollectionsUtils.optStringFromMap(sourceDataMap, "manifestId", "");
        _resolution = CollectionsUtils.optStringFromMap(sourceDataMap, "resolution", "");
        // The diagonal is read as an int and then widened to float.
        _screenDiagonal = CollectionsUtils.optIntFromMap(sourceDataMap, "diagonal", 0);
        _fileSize = CollectionsUtils.optLongFromMap(sourceDataMap, "filesize", -1L);
        // -1 marks a version that is absent from the map.
        _version = CollectionsUtils.optIntFromMap(sourceDataMap, "version", -1);
        _imageIds = CollectionsUtils.optStringListFromMap(sourceDataMap, "images", new ArrayList<String>());

        //Test the kind of the source (multi-part file or not).
        if (CollectionsUtils.optStringFromMap(sourceDataMap, "kind", "").contentEquals("MULTI_PART"))
            _kind = SourceKind.MULTI_PART;
        else
            _kind = SourceKind.SINGLE_PART;
        //Test the type of the source.
        if (CollectionsUtils.optStringFromMap(sourceDataMap, "type", "").contentEquals("PREVIEW"))
            _type = SourceType.PREVIEW;
        else
            _type = SourceType.CONTENT;

        //Save the format type.
        String formatType = CollectionsUtils.optStringFromMap(sourceDataMap, "format", "");
        // Matching is exact and case-sensitive. For example, "AveMag" or an absent key yields
        // UNKNOW.
        if (formatType.contentEquals("avemag")) {
            _formatType = SourceFormatType.AVEMAG;
        } else if (formatType.contentEquals("avepdf")) {
            _formatType = SourceFormatType.AVEPDF;
        } else if (formatType.contentEquals("avecomics")) {
            _formatType = SourceFormatType.AVECOMICS;
        } else if (formatType.contentEquals("avecomicsanimated")) {
            _formatType = SourceFormatType.AVECOMICSANIMATED;
        } else if (formatType.contentEquals("aveepub")) {
            _formatType = SourceFormatType.AVEEPUB;
        } else if (formatType.contentEquals("epub")) {
            _formatType = SourceFormatType.EPUB;
        } else {
            _formatType = SourceFormatType.UNKNOW;
        }

        //Test the density of the source.
        String screenDensity = CollectionsUtils.optStringFromMap(sourceDataMap, "screenDensity", "");
        // An unknown or absent density falls back to HDPI.
        if (screenDensity.contentEquals("ldpi"))
            _screenDensity = SourceScreenDensity.LDPI;
        else if (screenDensity.contentEquals("mdpi"))
            _screenDensity = SourceScreenDensity.MDPI;
        else if (screenDensity.contentEquals("hdpi"))
            _screenDensity = SourceScreenDensity.HDPI;
        else if (screenDensity.contentEquals("xhdpi"))
            _screenDensity = SourceScreenDensity.XHDPI;
        else
            _screenDensity = SourceScreenDensity.HDPI;

        //Test the size of the source.
        String screenSize = CollectionsUtils.optStringFromMap(sourceDataMap, "screenSize", "");
        // An unknown or absent size falls back to LARGE. Note that the string for XXLARGE is
        // "2xlarge".
        if (screenSize.contentEquals("small"))
            _screenSize = SourceScreenSize.SMALL;
        else if (screenSize.contentEquals("normal"))
            _screenSize = SourceScreenSize.NORMAL;
        else if (screenSize.contentEquals("large"))
            _screenSize = SourceScreenSize.LARGE;
        else if (screenSize.contentEquals("xlarge"))
            _screenSize = SourceScreenSize.XLARGE;
        else if (screenSize.contentEquals("2xlarge"))
            _screenSize = SourceScreenSize.XXLARGE;
        else
            _screenSize = SourceScreenSize.LARGE;

        // An absent "resources" key gives an empty list rather than null.
        List<HashMap<String, Object>> resources = CollectionsUtils.optHashMapListFromMap(sourceDataMap, "resources", new ArrayList<HashMap<String, Object>>());

        _parts = ZavePart.createZaveParts(resources);

        // If createZaveParts returns null, _parts stays null and no first part is added.
        if (_parts != null) {
            // The part built from the source map itself always goes at index 0, ahead of the
            // resource parts. With no resources the list holds just this one part.
            _parts.add(0, ZavePart.createFirstZavePart(sourceDataMap));
        }

        //Generate the UBIH.
        _hashUBIH = "";
        // This must run after _hash has been read. If any of the three values is empty, the UBIH
        // stays "". The inputs are joined without a separator, so ids "A"+"BC" and "AB"+"C" with
        // the same hash give the same MD5.
        if (!TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(issueId) && !TextUtils.isEmpty(_hash))
            _hashUBIH = MD5.getHashString(applicationId + issueId + _hash);

        // "source" is read only when "url" is absent or empty. If both are missing, the url stays
        // "".
        if (TextUtils.isEmpty(_url)) {
            _url = CollectionsUtils.optStringFromMap(sourceDataMap, "source", _url);
        }

    }

    /**
     * Get the version.
     *
     * @return the version.
     */
    public int getVersion() {
        return _version;
    }

    /**
     * Set the version.
     *
     * @param version the version.
     */
    public void setVersion(int version) {
    }

    /**
     * Get the {@link SourceKind}.
     *
     * @return the {@link SourceKind}.
     */
    public SourceKind getKind() {
        return _kind;
    }

    /**
     * Set the {@link SourceKind}.
     *
     * @param kind the {@link SourceKind}.
     */
    public void setKind(SourceKind kind) {
        this._kind = kind;
    }

    /**
     * Get the Hash.
     *
     * @return the Hash.
     */
    public String getHash() {
        return _hash;
    }

    /**
     * Set the Hash.
     *
     * @param hash the Hash.
     */
    public void setHash(String hash) {
        this._hash = hash;
    }

    /**
     * Get the {@link SourceType}.
     *
     * @return the {@link SourceType}.
     */
    public SourceType getType() {
        return _type;
    }

    /**
     * Set the {@link SourceType}.
     *
     * @param type the {@link SourceType}.
     */
    public void setType(SourceType type) {
        this._type = type;
    }

    /**
     * Get if this is a test source.
     *
     * @return true if this is a test source else false.
     */
    public boolean isTest() {
        return _test;
    }

    /**
     * Set if this is a test source.
     *
     * @param isTest true if this is a test source else false.
     */
    public void setTest(boolean isTest) {
        this._test = isTest;
    }

    /**
     * Get the url.
     *
     * @return the url.
     */
    public String getUrl() {
        return _url;
    }

    /**
     * Set the url.
     *
     * @param url the url.
     */
    public void setUrl(String url) {
        this._url = url;
    }

    /**
     * @return the manifest id
     */
    public String getManifestId() {
        return _manifestId;
    }

    /**
     * @param manifestId the manifest id to set
     */
    public void setManifestId(String manifestId) {
        this._manifestId = manifestId;
    }

    /**
     * Get the id.
     *
     * @return the id.
     */
    public String getId() {
        return _id;
    }

    /**
     * Set the id.
     *
     * @param id the id.
     */
    public void setId(String id) {
        this._id = id;
    }

    /**
     * Get the parts.
     *
     * @return the parts.
     */
    public List<ZavePart> getParts() {
        // This returns the live list, which may be null after parseInfo. Changes to it affect this
        // object and any copy made from it.
        return _parts;
    }

    /**
     * Set the parts.
     *
     * @param parts the parts.
     */
    public void setParts(List<ZavePart> parts) {
        this._parts = parts;
    }

    /**
     * Get the UBIH (unique ID between hash).
     *
     * @return the UBIH (unique ID between hash).
     */
    public String getHashUBIH() {
        // There is no setter, so only parseInfo and the copy constructor set this.
        return _hashUBIH;
    }

    /**
     * Get the density of the source.
     *
     * @return the density of the source.
     */
    public SourceScreenDensity getScreenDensity() {
        return _screenDensity;
    }

    /**
     * Set the density of the source.
     *
     * @param screenDensity the density of the source.
     */
    public void setScreenDensity(SourceScreenDensity screenDensity) {
        this._screenDensity = screenDensity;
    }

    /**
     * Get the size of the source.
     *
     * @return the size of the source.
     */
    public SourceScreenSize getScreenSize() {
        return this._screenSize;
    }

    /**
     * Set the size of the source.
     *
     * @param screenSize the size of the source.
     */
    public void setScreenSize(SourceScreenSize screenSize) {
        _screenSize = screenSize;
    }

    /**
     * Get the file size of the source.
     *
     * @return the file size of the source.
     */
    public long getFileSize() {
        return _fileSize;
    }

    /**
     * Set the file size of the source.
     *
     * @param fileSize the file size of the source.
     */
    public void setFileSize(long fileSize) {
        this._fileSize = fileSize;
    }

    /**
     * Get the resolution of the source.
     *
     * @return the resolution of the source.
     */
    public String getResolution() {
        return _resolution;
    }

    /**
     * Set the resolution of the source.
     *
     * @param resolution the resolution of the source.
     */
    public void setResolution(String resolution) {
        this._resolution = resolution;
    }

    /**
     * Get the format type of the source.
     *
     * @return the format type of the source.
     */
    public SourceFormatType getFormatType() {
        return _formatType;
    }

    /**
     * Set the format type of the source.
     *
     * @param formatType the format type of the source.
     */
    public void setFormatType(SourceFormatType formatType) {
        this._formatType = formatType;
    }

    /**
     * Get the screen diagonal of the source.
     *
     * @return the screen diagonal of the source.
     */
    public float getScreenDiagonal() {
        return _screenDiagonal;
    }

    /**
     * Set the screen diagonal of the source.
     *
     * @param screenDiagonal the screen diagonal of the source.
     */
    public void setScreenDiagonal(float screenDiagonal) {
        _screenDiagonal = screenDiagonal;
    }

    /**
     * Get image ids.
     *
     * @return the list of image ids.
     */
    public List<String> getImageIds() {
        return _imageIds;
    }

    /**
     * Set image ids.
     *
     * @param imageIds the image ids.
     */
    public void setImageIds(List<String> imageIds) {
        _imageIds = imageIds;
    }

    @Override
    public String toString() {
        // Only id, version, url, type and kind are printed.
        return "{" + LOG_TAG + " - id:" + _id + " version:" + _version + " url:" + _url + " type:" + _type + " kind:" + _kind + "}";
    }
}
