/*
 * Maps one issue row for ORMLite and builds it from server data. getIssueFromIssueInfo copies an
 * IssueInfo into a new row, and the copy constructor duplicates a row field by field. The setters
 * change the local state the server info does not carry: price, buying, read, read date, library
 * and acquisition flags. The title and sources are foreign links: the row holds only the title id,
 * and each source is a row of its own pointing back through its issueId column. Availability is
 * kept twice, as the enum and as the available flag derived from it.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.Date;
import java.util.HashMap;

/**
 * An issue of a title as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "issue")
public class Issue {

    /**
     * Primary key, the server's issue id; getIssueFromIssueInfo never builds an issue whose id is
     * null or empty.
     */
    @DatabaseField(columnName = "id", id = true)
    private String _id;

    /**
     * Foreign field: only the title's id is written to titleId, so a Title built from an id alone
     * is enough to link the row.
     */
    @DatabaseField(columnName = "titleId", foreign = true)
    private Title _title;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "description")
    private String _description;

    @DatabaseField(columnName = "publicationDate")
    private Date _publicationDate;

    @DatabaseField(columnName = "sku")
    private String _sku;

    /**
     * Not filled from IssueInfo; it stays null until setPrice.
     */
    @DatabaseField(columnName = "price")
    private String _price;

    @DatabaseField(columnName = "version")
    private int _version;

    @DatabaseField(columnName = "coverId")
    private String _coverId;

    @DatabaseField(columnName = "free")
    private boolean _free;

    /**
     * getIssueFromIssueInfo sets this and _available from the same info value, so the two agree on
     * a freshly built issue.
     */
    @DatabaseField(columnName = "availability")
    private IssueAvailability _availability;

    /**
     * True when the issue is ReadyForSale; the availability queries filter on it.
     */
    @DatabaseField(columnName = "available")
    private boolean _available;

    @DatabaseField(columnName = "acquired")
    private boolean _acquired;

    @DatabaseField(columnName = "inLibrary")
    private boolean _inLibrary;

    @DatabaseField(columnName = "acquirableViaSubscription")
    private boolean _acquirableViaSubscription;

    @DatabaseField(columnName = "buying")
    private boolean _buying;

    @DatabaseField(columnName = "read")
    private boolean _read;

    /**
     * setRead and setReadDate are separate, so a caller marking an issue read sets the date
     * itself.
     */
    @DatabaseField(columnName = "readDate")
    private Date _readDate;

    /**
     * Stored as one serialized value in a single column, so every value put in the map must itself
     * be serializable.
     */
    @DatabaseField(columnName = "metaDatas", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Object> _metaDatas;

    /**
     * Filled by ORMLite from the source rows whose issueId is this issue's id; it may be null on
     * an issue built in code rather than read through ORMLite.
     */
    @ForeignCollectionField(columnName = "sources")
    private ForeignCollection<Source> _sources;

    /**
     * ORMLite builds rows read from the database through this no-argument constructor.
     */
    Issue() {
    }

    /**
     * A copy of the issue, with the same title and sources.
     */
    protected Issue(Issue issue) {
        // Every field is assigned by reference, so the copy shares the title, dates, metadata map
        // and source collection with the original; a change to the map through one is seen through
        // the other.
        _id = issue._id;
        _title = issue._title;
        _name = issue._name;
        _description = issue._description;
        _publicationDate = issue._publicationDate;
        _sku = issue._sku;
        _price = issue._price;
        _version = issue._version;
        _coverId = issue._coverId;
        _free = issue._free;
        _availability = issue._availability;
        _available = issue._available;
        _acquired = issue._acquired;
        _inLibrary = issue._inLibrary;
        _acquirableViaSubscription = issue._acquirableViaSubscription;
        _buying = issue._buying;
        _read = issue._read;
        _readDate = issue._readDate;
        _metaDatas = issue._metaDatas;
        _sources = issue._sources;
    }

    /**
     * @param title the stored title of the issue; when null, the issue refers to its title by the
     *              title id the server gave.
     * @return null when the info is null or has no id.
     */
    public static Issue getIssueFromIssueInfo(IssueInfo issueInfo, Title title) {
        // An empty id counts as missing: "" returns null just as a null info or a null id does.
        if (issueInfo == null || issueInfo.getId() == null || issueInfo.getId().length() == 0) {
            return null;
        }
        Issue issue = new Issue();
        issue._id = issueInfo.getId();
        // Without a stored title, a Title carrying only the id from getTitleBundleId is enough for
        // the foreign titleId column; its name stays null.
        issue._title = title != null ? title : new Title(issueInfo.getTitleBundleId());
        issue._name = issueInfo.getName();
        issue._description = issueInfo.getDescription();
        issue._publicationDate = issueInfo.getPublicationDate();
        issue._sku = issueInfo.getSku();
        issue._version = issueInfo.getVersion();
        issue._coverId = issueInfo.getCoverId();
        issue._free = issueInfo.isFree();
        issue._availability = issueInfo.getAvailability();
        // Derived, not copied: ReadyForSale gives true, and every other availability, null
        // included, gives false.
        issue._available = issueInfo.getAvailability() == IssueAvailability.ReadyForSale;
        // Price, buying, read and read date are left at null or false here; the caller sets them
        // afterwards.
        issue._acquired = issueInfo.isAcquired();
        issue._inLibrary = issueInfo.isInLibrary();
        issue._acquirableViaSubscription = issueInfo.isAcquirableViaSubscription();
        issue._metaDatas = issueInfo.getMetadata();
        return issue;
    }

    public String getId() {
        return _id;
    }

    public Title getTitle() {
        return _title;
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

    /**
     * @return the store's price, null until the store gave one.
     */
    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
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

    public void setAcquired(boolean acquired) {
        _acquired = acquired;
    }

    public void setInLibrary(boolean inLibrary) {
        _inLibrary = inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public void setBuying(boolean buying) {
        _buying = buying;
    }

    public boolean isRead() {
        return _read;
    }

    public void setRead(boolean read) {
        _read = read;
    }

    public Date getReadDate() {
        return _readDate;
    }

    public void setReadDate(Date readDate) {
        _readDate = readDate;
    }

    public HashMap<String, Object> getMetaDatas() {
        return _metaDatas;
    }

    public ForeignCollection<Source> getForeignSources() {
        return _sources;
    }
}
