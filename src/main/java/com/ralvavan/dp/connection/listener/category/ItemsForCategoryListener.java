/*
 * Four callbacks, one per kind of category listing: issues, titles, both together, or
 * subcategories alone. Each passes the subcategory list, a loose info map and the ConnectionError,
 * so one implementer can serve any listing request.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import java.util.HashMap;
import java.util.List;

public interface ItemsForCategoryListener {

    void onIssuesForCategoryFinished(List<IssueInfo> issuesInfo, List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, ConnectionError error);

    void onTitlesForCategoryFinished(List<TitleInfo> titlesInfo, List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, ConnectionError error);

    /**
     * The only variant carrying both titles and issues; the two arrive as separate lists, side by
     * side.
     */
    void onTitlesAndIssuesForCategoryFinished(List<TitleInfo> titlesInfo, List<IssueInfo> issuesInfo, List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, ConnectionError error);

    void onSubcategoriesForCategoryFinished(List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error);
}
