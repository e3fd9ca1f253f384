package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * A source (a downloadable content) of an issue as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "source")
public class Source {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "issueId", foreign = true)
    private Issue _issue;

    @DatabaseField(columnName = "type")
    private SourceInfo.SourceType _type;

    @DatabaseField(columnName = "url")
    private String _url;

    Source() {
    }

    public Source(Issue issue, SourceInfo sourceInfo) {
        _id = sourceInfo.getId();
        _issue = issue;
        _type = sourceInfo.getType();
        _url = sourceInfo.getUrl();
    }

    public String getId() {
        return _id;
    }

    public SourceInfo.SourceType getType() {
        return _type;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
