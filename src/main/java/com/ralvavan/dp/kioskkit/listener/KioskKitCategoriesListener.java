/*
 * Callbacks for category requests. Most request kinds report twice: once with what was fetched
 * (Got) and once after it was stored (Persisted). Each call carries a ConnectionError that
 * describes the outcome.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.HashMap;
import java.util.List;

public interface KioskKitCategoriesListener {

    /**
     * Got and Persisted methods come in pairs for each request kind and take the same arguments.
     */
    void onRequestCategoriesGot(List<Category> categories, ConnectionError error);
    void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error);
    void onRequestSubcategoriesGot(List<Category> categories, ConnectionError error);
    void onRequestSubcategoriesPersisted(List<Category> categories, ConnectionError error);
    void onRequestCategoryByIdGot(Category category, ConnectionError error);
    void onRequestCategoryByIdPersisted(Category category, ConnectionError error);
    void onRequestIssuesAndCategoriesGot(List<Issue> issues, List<Category> categories, ConnectionError error);
    void onRequestIssuesAndCategoriesPersisted(List<Issue> issues, List<Category> categories, ConnectionError error);
    void onRequestTitlesAndCategoriesGot(List<Title> titles, List<Category> categories, ConnectionError error);
    void onRequestTitlesAndCategoriesPersisted(List<Title> titles, List<Category> categories, ConnectionError error);
    /**
     * The title list comes first here, before the issues, unlike the issues-and-categories pair,
     * where the issues lead.
     */
    void onRequestIssuesAndTitlesAndCategoriesGot(List<Title> titles, List<Issue> issues, List<Category> categories, ConnectionError error);
    void onRequestIssuesAndTitlesAndCategoriesPersisted(List<Title> titles, List<Issue> issues, List<Category> categories, ConnectionError error);
    /**
     * The metadata callbacks have no Persisted counterpart and pass the raw map keyed by strings.
     */
    void onMetadataValuesGot(HashMap<String, Object> metadataValues, ConnectionError error);
    void onIssuesMetadataGot(HashMap<String, Object> issuesMetadata, ConnectionError error);
}
