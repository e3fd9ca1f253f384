/*
 * Maps one downloadable source row of an issue for ORMLite. The public constructor copies a
 * SourceInfo, keeping its type, URL and version and its image and part lists, each list stored
 * serialized in one column.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;

/**
 * A source (a downloadable content) of an issue as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "source")
public class Source {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    /**
     * Foreign link; its issueId column is what fills Issue's sources collection.
     */
    @DatabaseField(columnName = "issueId", foreign = true)
    private Issue _issue;

    @DatabaseField(columnName = "type")
    private SourceInfo.SourceType _type;

    @DatabaseField(columnName = "url")
    private String _url;

    @DatabaseField(columnName = "version")
    private int _version;

    @DatabaseField(columnName = "images", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _imageList;

    @DatabaseField(columnName = "parts", dataType = DataType.SERIALIZABLE)
    private ArrayList<ZavePart> _parts;

    /**
     * No-argument constructor through which ORMLite builds rows read from the database.
     */
    Source() {
    }

    public Source(Issue issue, SourceInfo sourceInfo) {
        _id = sourceInfo.getId();
        _issue = issue;
        _type = sourceInfo.getType();
        _url = sourceInfo.getUrl();
        _version = sourceInfo.getVersion();
        // Both lists are copied, so later changes to the info's lists don't reach the source; the
        // info's lists must not be null.
        _imageList = new ArrayList<String>(sourceInfo.getImageIds());
        _parts = new ArrayList<ZavePart>(sourceInfo.getParts());
    }

    public String getId() {
        return _id;
    }

    public SourceInfo.SourceType getType() {
        return _type;
    }

    public int getVersion() {
        return _version;
    }

    public ArrayList<String> getImageList() {
        return _imageList;
    }

    /**
     * @return the parts to download, the first part first.
     */
    public ArrayList<ZavePart> getParts() {
        return _parts;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
