/*
 * Join row that links one issue to one category. Each link gets its own generated long id and no
 * unique constraint on the pair is declared, so the same pair can be stored twice.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an issue to a category.
 */
@DatabaseTable(tableName = "category_issue")
public class CategoryIssue {

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = "categoryId", foreign = true)
    private Category _category;

    @DatabaseField(columnName = "issueId", foreign = true)
    private Issue _issue;

    /**
     * Package-private no-argument constructor for OrmLite's row mapping.
     */
    CategoryIssue() {
    }

    public CategoryIssue(Issue issue, Category category) {
        _issue = issue;
        _category = category;
    }

    public Category getCategory() {
        return _category;
    }

    public Issue getIssue() {
        return _issue;
    }
}
