/*
 * Parses one issue map from the content server into fields, including its sources and, when
 * present, its title. Nested "sources" entries become SourceInfo objects and a nested "title"
 * becomes a TitleInfo, both built with the applicationId the caller passes in. Nothing is
 * reassigned after construction, but the metadata map and source list returned by the getters are
 * the live objects.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An issue as the content server describes it.
 */
public class IssueInfo {

    private String _id;

    private String _titleBundleId;

    private String _name;

    private String _description;

    private Date _publicationDate;

    private String _sku;

    private int _version;

    private String _coverId;

    private boolean _free;

    private IssueAvailability _availability;

    private boolean _acquired;

    private boolean _inLibrary;

    private boolean _acquirableViaSubscription;

    private HashMap<String, Object> _metadata;

    /**
     * Starts as a new list, so it is never null, even when the map has no sources.
     */
    private List<SourceInfo> _sourceInfos;

    private TitleInfo _titleInfo;

    /**
     * publicationDate is multiplied by 1000 to get milliseconds, so 1500000000 becomes
     * 1500000000000; with the fallback 0 the date is the epoch, never null. The key "titleId"
     * fills _titleBundleId.
     */
    public IssueInfo(HashMap<String, Object> info, String applicationId) {
        _id = CollectionsUtils.optStringFromMap(info, "id", "");
        _titleBundleId = CollectionsUtils.optStringFromMap(info, "titleId", "");
        _name = CollectionsUtils.optStringFromMap(info, "name", "");
        _description = CollectionsUtils.optStringFromMap(info, "description", "");
        // publicationDate is given in seconds
        _publicationDate = new Date(CollectionsUtils.optLongFromMap(info, "publicationDate", 0L) * 1000L);
        _sku = CollectionsUtils.optStringFromMap(info, "sku", "");
        _version = CollectionsUtils.optIntFromMap(info, "version", 0);
        _coverId = CollectionsUtils.optStringFromMap(info, "coverId", "");
        _free = CollectionsUtils.optBooleanFromMap(info, "free", false);
        // When the map has no availability, ReadyForSale's name is the fallback; a string that is
        // no IssueAvailability constant makes valueOf throw IllegalArgumentException and the whole
        // constructor fails.
        _availability = IssueAvailability.valueOf(CollectionsUtils.optStringFromMap(info, "availability", IssueAvailability.ReadyForSale.name()));
        _acquired = CollectionsUtils.optBooleanFromMap(info, "acquired", false);
        _inLibrary = CollectionsUtils.optBooleanFromMap(info, "inLibrary", false);
        _acquirableViaSubscription = CollectionsUtils.optBooleanFromMap(info, "acquirableViaSubscription", false);
        _metadata = CollectionsUtils.optHashMapFromMap(info, "metadata", new HashMap<String, Object>());

        // _id is read before this loop because each SourceInfo receives this issue's id along with
        // applicationId; moving the loop above it would pass null.
        _sourceInfos = new ArrayList<SourceInfo>();
        for (HashMap<String, Object> source : CollectionsUtils.optHashMapListFromMap(info, "sources", new ArrayList<HashMap<String, Object>>())) {
            _sourceInfos.add(new SourceInfo(source, applicationId, _id));
        }

        // The title is sent along only by the calls that ask for one issue.
        HashMap<String, Object> title = CollectionsUtils.optHashMapFromMap(info, "title", null);
        // The null fallback marks a missing title, so getTitleInfo returns null for issues whose
        // map had none.
        _titleInfo = title == null ? null : new TitleInfo(title, applicationId);
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the id of the title the issue belongs to.
     */
    public String getTitleBundleId() {
        return _titleBundleId;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public String getSku() {
        return _sku;
    }

    public int getVersion() {
        return _version;
    }

    public String getCoverId() {
        return _coverId;
    }

    public boolean isFree() {
        return _free;
    }

    public IssueAvailability getAvailability() {
        return _availability;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public boolean isInLibrary() {
        return _inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public HashMap<String, Object> getMetadata() {
        return _metadata;
    }

    public List<SourceInfo> getSourceInfos() {
        return _sourceInfos;
    }

    public TitleInfo getTitleInfo() {
        return _titleInfo;
    }
}
