/*
 * Keeps one shared list of categories and tells registered listeners whenever that list is
 * replaced. The list is filled either synchronously from the local store through _kkControl, or
 * asynchronously from the web service, where this object passes itself as the callback. The "Got"
 * callbacks clear and refill the list before notifying listeners. Listeners receive the same list
 * instance that getCategories returns, so its contents change in place under them. The "Persisted"
 * and metadata callbacks do nothing.
 */
package com.ralvavan.dp.kioskwidgets.categories;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskwidgets.controller.ControllerManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryController extends KioskController implements KioskKitCategoriesListener {

    /**
     * Log tag
     */
    private static final String LOG_TAG = CategoryController.class.getSimpleName();

    /**
     * A copy-on-write list, so notification loops iterate a snapshot. A listener may add or remove
     * listeners from inside its callback without a ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<CategoryControllerListener> _categoryControllerListeners;
    protected Category _selectedCategory;
    protected Context _context;
    protected KioskKitController _kkControl;
    protected ControllerManager _controllerManager;

    /**
     * One instance for the controller's lifetime: it is never reassigned, only cleared and
     * refilled. References handed out earlier therefore see later updates.
     */
    protected List<Category> _categories;

    /**
     * Constructor
     *
     * @param context - the context
     */
    public CategoryController(Context context) {
        super(context);
        _context = context;
        // The controller is fetched once here with the constructor's context, and later calls to
        // initialize do not refetch it.
        _kkControl = KioskKitController.getInstance(_context);
        _controllerManager = ControllerManager.getInstance();

        _categories = new ArrayList<>();
        _categoryControllerListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Replaces only _context. _kkControl and _controllerManager keep the instances obtained in the
     * constructor.
     */
    public void initialize(Context context) {
        _context = context;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Synchronous path: the list is replaced and listeners are notified before this method
     * returns.
     */
    public void getCategoriesFromDB() {
        _categories.clear();
        _categories.addAll(_kkControl.getCategories());

        performCategoriesUpdated();
    }

    /**
     * Asynchronous path: the result arrives later through onRequestCategoriesGot on this object,
     * which then replaces the list and notifies listeners.
     */
    public void getCategoriesFromWS() {
        _kkControl.requestAllCategories(0, 0, this);
    }

    public void getItemsForCategoryFromDB(String idCategory) {
        Category category = _kkControl.getCategoryWithId(idCategory);
        CategoryTypeOfItems typeOfItems = category.getTypeOfItems();

        // Only CATEGORY, ISSUE and TITLE trigger a lookup. Any other type does nothing. As from the
        // web service, only subcategories replace the list and reach the listeners.
        if (typeOfItems.equals(CategoryTypeOfItems.CATEGORY)) {
            _categories.clear();
            _categories.addAll(_kkControl.getSubcategoriesForCategory(category));
            performCategoriesUpdated();
        } else if (typeOfItems.equals(CategoryTypeOfItems.ISSUE)) {
            _kkControl.getIssuesForCategory(category);
        } else if (typeOfItems.equals(CategoryTypeOfItems.TITLE)) {
            _kkControl.getTitlesForCategory(category);
        }
    }

    /**
     * Results come back through the combined callbacks below. Only a non-empty category part of
     * the response changes the list.
     */
    public void getItemsForCategoryFromWS(String idCategory) {
        _kkControl.requestItemsForCategory(idCategory, 0, 0, false, this);
    }



    /**
     * Null entries are skipped because addCategoryControllerListener does not reject null.
     */
    protected void performCategoriesUpdated() {
        for (CategoryControllerListener listener : _categoryControllerListeners) {
            if (listener != null) {
                listener.onCategoriesUpdated(_categories);
            }
        }
    }

    /**
     * Notifies each listener through onCategoriesUpdated with the current category list.
     */
    protected void performIssuesUpdated() {
        for (CategoryControllerListener listener : _categoryControllerListeners) {
            if (listener != null) {
                listener.onCategoriesUpdated(_categories);
            }
        }
    }

    protected void performTitlesUpdated() {
        for (CategoryControllerListener listener : _categoryControllerListeners) {
            if (listener != null) {
                listener.onCategoriesUpdated(_categories);
            }
        }
    }

    protected void performCategorySelected() {
        for (CategoryControllerListener listener : _categoryControllerListeners) {
            if (listener != null) {
                listener.onCategoriesUpdated(_categories);
            }
        }
    }

    /**
     * Clear followed by addAll makes the delivered list the full new contents; nothing from the
     * previous request is kept.
     */
    @Override
    public void onRequestCategoriesGot(List<Category> categories, ConnectionError connectionError) {
        _categories.clear();
        _categories.addAll(categories);

        performCategoriesUpdated();
    }

    @Override
    public void onRequestSubcategoriesGot(List<Category> categories, ConnectionError connectionError) {
        _categories.clear();
        _categories.addAll(categories);

        performCategoriesUpdated();
    }

    @Override
    public void onRequestCategoryByIdGot(Category category, ConnectionError connectionError) {

    }

    /**
     * Issues are not stored. When categories is null or empty, the previous list stays as it was
     * and listeners are not notified.
     */
    @Override
    public void onRequestIssuesAndCategoriesGot(List<Issue> issues, List<Category> categories, ConnectionError connectionError) {
        if (categories != null && !categories.isEmpty()) {
            onRequestSubcategoriesGot(categories, connectionError);
        }
    }

    /**
     * Same rule as the issues variant: titles are not stored, and only a non-empty category list
     * replaces the current one.
     */
    @Override
    public void onRequestTitlesAndCategoriesGot(List<Title> titles, List<Category> categories, ConnectionError connectionError) {
        if (categories != null && !categories.isEmpty()) {
            onRequestSubcategoriesGot(categories, connectionError);
        }
    }

    @Override
    public void onRequestIssuesAndTitlesAndCategoriesGot(List<Title> titles, List<Issue> issues, List<Category> categories, ConnectionError connectionError) {
        if (categories != null && !categories.isEmpty()) {
            onRequestSubcategoriesGot(categories, connectionError);
        }
    }

    @Override
    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError connectionError) {

    }

    @Override
    public void onRequestSubcategoriesPersisted(List<Category> categories, ConnectionError connectionError) {

    }

    @Override
    public void onRequestCategoryByIdPersisted(Category category, ConnectionError connectionError) {

    }

    @Override
    public void onRequestIssuesAndCategoriesPersisted(List<Issue> issues, List<Category> categories, ConnectionError connectionError) {

    }

    @Override
    public void onRequestTitlesAndCategoriesPersisted(List<Title> titles, List<Category> categories, ConnectionError connectionError) {

    }

    @Override
    public void onRequestIssuesAndTitlesAndCategoriesPersisted(List<Title> titles, List<Issue> issues, List<Category> categories, ConnectionError connectionError) {

    }

    @Override
    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError connectionError) {
        // Not implemented (nothing to update)
    }

    @Override
    public void onIssuesMetadataGot(HashMap<String, Object> resultIssuesId, ConnectionError error) {
        // Not implemented (nothing to update)
    }

    /**
     * The contains check keeps duplicates out, so each listener is notified once per update even
     * if registered twice. Equality follows the listener's equals method.
     */
    public void addCategoryControllerListener(CategoryControllerListener listener) {
        if (!_categoryControllerListeners.contains(listener)) {
            _categoryControllerListeners.add(listener);
        }
    }

    public void removeCategoryControllerListener(CategoryControllerListener listener) {
        _categoryControllerListeners.remove(listener);
    }

    /**
     * Returns the live internal list rather than a copy. Changes made by a caller affect what
     * listeners receive next.
     */
    public List<Category> getCategories() {
        return _categories;
    }

    public Category get_selectedCategory() {
        return _selectedCategory;
    }

}
