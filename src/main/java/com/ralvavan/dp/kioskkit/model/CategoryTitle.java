/*
 * Join row that links one title to one category. The long id is generated by the database and no
 * unique constraint on the pair is declared, so duplicate links are possible.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a title to a category.
 */
@DatabaseTable(tableName = "category_title")
public class CategoryTitle {

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = "categoryId", foreign = true)
    private Category _category;

    @DatabaseField(columnName = "titleId", foreign = true)
    private Title _title;

    /**
     * No-argument constructor kept for OrmLite when it reads rows.
     */
    CategoryTitle() {
    }

    public CategoryTitle(Title title, Category category) {
        _title = title;
        _category = category;
    }

    public Category getCategory() {
        return _category;
    }

    public Title getTitle() {
        return _title;
    }
}
