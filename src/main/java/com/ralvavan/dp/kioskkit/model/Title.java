/*
 * Maps a title row for ORMLite; its issues and products are rows of their own that point back
 * through their titleId column and are read through foreign collections.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A title (a magazine) as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "title")
public class Title {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "name")
    private String _name;

    @ForeignCollectionField(columnName = "issues")
    private ForeignCollection<Issue> _issues;

    @ForeignCollectionField(columnName = "products")
    private ForeignCollection<Product> _products;

    Title() {
    }

    /**
     * A reference to the stored title with this id.
     */
    Title(String id) {
        _id = id;
    }

    public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
        // Only the id and name come from the info; the issue and product collections stay null
        // until the title is read through ORMLite.
        Title title = new Title(titleInfo.getId());
        title._name = titleInfo.getName();
        return title;
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the stored issues of the title; empty for a title that is not stored.
     */
    public List<Issue> getIssues() {
        // Each getter copies into a fresh list, so changing the result leaves the stored
        // collection untouched.
        return _issues == null ? new ArrayList<Issue>() : new ArrayList<Issue>(_issues);
    }

    /**
     * @return the stored products of the title; empty for a title that is not stored.
     */
    public List<Product> getProducts() {
        return _products == null ? new ArrayList<Product>() : new ArrayList<Product>(_products);
    }
}
