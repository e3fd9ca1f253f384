/*
 * A single callback that delivers the full category list on every update.
 */
package com.ralvavan.dp.kioskwidgets.categories;

import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * Hears the category list of a CategoryController.
 */
public interface CategoryControllerListener {

    void onCategoriesUpdated(List<Category> categories);
}
