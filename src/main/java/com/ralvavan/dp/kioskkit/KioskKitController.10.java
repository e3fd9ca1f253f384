package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.Handler;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for the KioskKit.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * In the code shown, this is used only to obtain ConnectionErrorFactory instances when a
     * purchase fails.
     */
    private Context _context;
    /**
     * This is passed unchanged to every items-for-category request.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    private ConnectionHelper _connectionHelper;
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Type of issue request.
     */
    protected static enum ControllerIssueRequestType {
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        private int _issueRequest;

        private ControllerIssueRequestType(final int issueRequest) {
            _issueRequest = issueRequest;
        }

        /**
         * Returns the numeric code given to the constructor, in the range 1 to 4.
         */
        public int getConnectionError() {
            return _issueRequest;
        }

        /**
         * Maps the codes 1 to 4 back to their constants. Any other value, including 0, negatives
         * or 5 and above, falls back to ControllerIssueRequestAll. For every constant t,
         * getControllerIssueRequestType(t.getConnectionError()) returns t.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(final int issueRequest) {
            ControllerIssueRequestType controllerIssueRequestType;

            switch (issueRequest) {
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestYear;
                    break;
                default:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
            }

            return controllerIssueRequestType;
        }
    }

    /**
     * Request a Category.
     * The callback {@link KioskKitCategoriesListener#onRequestCategoryByIdGot(Category, ConnectionError)} will be called at the end of the request.
     * {@link KioskKitCategoriesListener#onRequestCategoryByIdPersisted(Category, ConnectionError)} will be called when data are saved.
     *
     * @param categoryId               The category id.
     * @param kioskKitCategoriesListener the kiosk kit categories listener.
     */
    public void requestCategoryByID(final String categoryId, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The connection request and everything that follows it run inside this task, which is
        // handed to executeDPConnectionTask.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoryById(categoryId, new CategoryByIdListener() {
                    @Override
                    public void onCategoryByIdFinished(final CategoryInfo categoryInfo, final ConnectionError error) {
                        // error is dereferenced without a null check, so the connection helper
                        // must always pass an error object, with type NoError on success.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private Category category;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // The transformation runs on the background thread. The
                                    // category field written here is read by both the posted
                                    // runnable and onPostExecute.
                                    category = transformCategoryInfoToCategory(categoryInfo);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestCategoryByIdGot(category, error);
                                        }
                                    };
                                    // The "got" callback is posted before anything is written, so
                                    // the listener can show the category while the save below is
                                    // still running. onRequestCategoryByIdPersisted fires only
                                    // after saveCategory has returned.
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // The differences for the category are cleared before it is
                                    // saved. Every handler in this class keeps this
                                    // clear-then-save order.
                                    clearDifferencesForCategory(categoryInfo);
                                    saveCategory(category);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestCategoryByIdPersisted(category, error);
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            // On error only the "got" callback fires, with a null category. It is
                            // called directly on the thread that delivered the connection result
                            // rather than posted to the UI handler, and no persisted callback
                            // follows.
                            kioskKitCategoriesListener.onRequestCategoryByIdGot(null, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }



    /**
     * Request issues, titles and categories for a category.
     *
     * @param categoryId               The category id.
     * @param issueFields              fields to get for an issueInfo.
     * @param offset                   the offset of the first item.
     * @param limit                    the maximum number of items.
     * @param getCategories            the get categories.
     * @param kioskKitCategoriesListener the kiosk kit categories listener.
     */
    public void requestItemsForCategory(final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Each handler below transforms data, posts the "got" callback, then persists in the
        // background task. The persisted callback comes from onPostExecute.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getItemsForCategoryWithId(categoryId, issueFields, offset, limit, getCategories, _issueAvailability, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Issue> issues;
                                // This empty list is replaced in doInBackground before either
                                // callback can read it.
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    // The returned parent is what each issue is linked to below.
                                    // Every CategoryIssue therefore points at the category for
                                    // categoryId, never at one of the subcategories.
                                    Category parentCategory = assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    // transform() must run before any getter is read. Issues,
                                    // sources and SKUs all come from this one transformer, so they
                                    // describe the same issuesInfo list.
                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();
                                    issues = issueInfosToIssuesTransformer.getIssuesToSave();

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(issues, categoriesToSave, error);
                                        }
                                    };
                                    // The "got" callback goes to the UI thread before any database
                                    // work, so the listener gets the transformed data first.
                                    // onRequestIssuesAndCategoriesPersisted follows only after
                                    // categories, issues and their links are saved.
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // Subcategories are cleared and saved only when the response
                                    // holds at least one. A null or empty list leaves stored
                                    // categories untouched, but the issues below are still updated
                                    // and linked.
                                    if (subcategoriesInfo != null && subcategoriesInfo.size() > 0) {
                                        clearDifferencesForCategories(subcategoriesInfo);
                                        saveCategories(categoriesToSave);
                                    }

                                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                    Set<String> skusToUpdate = issueInfosToIssuesTransformer.getSkusToUpdate();
                                    updateIssues(issuesInfo, true, issues, sourcesToSave, skusToUpdate);

                                    List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                    // One CategoryIssue is built per saved issue, all with the
                                    // same parent. An empty issues list saves an empty link list.
                                    for (Issue i : issues) {
                                        CategoryIssue ci = new CategoryIssue(i, parentCategory);
                                        categoryIssueList.add(ci);
                                    }

                                    saveCategoriesIssues(categoryIssueList);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(issues, categoriesToSave, error);
                                }
                            };
                            saveIssuesAsyncTask.submit();
                        } else {
                            // On error both lists are null and only the "got" callback fires. It
                            // is called directly on the callback thread, not posted to the UI
                            // handler.
                            kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(null, null, error);
                        }
                    }

                    @Override
                    public void onTitlesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    Category parentCategory = assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(titles, categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    if (subcategoriesInfo != null && subcategoriesInfo.size() > 0) {
                                        clearDifferencesForCategories(subcategoriesInfo);
                                        saveCategories(categoriesToSave);
                                    }

                                    // The runnable posted above reads the titles field when it
                                    // runs on the UI thread, not when it was posted.
                                    // onRequestTitlesAndCategoriesGot may therefore receive either
                                    // the transformed list or the list assigned here, depending on
                                    // timing. The persisted callback always gets the list from
                                    // this line.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    List<CategoryTitle> categoryTitleList = new ArrayList<CategoryTitle>();
                                    // Links are built from the titles returned by
                                    // updateTitlesInDatabase, not from the transformed list sent
                                    // to the "got" callback.
                                    for (Title t : titles) {
                                        CategoryTitle ct = new CategoryTitle(t, parentCategory);
                                        categoryTitleList.add(ct);
                                    }

                                    saveCategoriesTitles(categoryTitleList);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(titles, categoriesToSave, error);
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        } else {
                            // On error this handler reports through the persisted callback with
                            // null lists, called directly rather than posted, and no "got"
                            // callback fires.
                            kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(null, null, error);
                        }
                    }

                    @Override
                    public void onTitlesAndIssuesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Issue> issues;
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    Category parentCategory = assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();
                                    issues = issueInfosToIssuesTransformer.getIssuesToSave();

                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestIssuesAndTitlesAndCategoriesGot(titles, issues, categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    if (subcategoriesInfo != null && subcategoriesInfo.size() > 0) {
                                        clearDifferencesForCategories(subcategoriesInfo);
                                        saveCategories(categoriesToSave);
                                    }

                                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                    Set<String> skusToUpdate = issueInfosToIssuesTransformer.getSkusToUpdate();
                                    updateIssues(issuesInfo, true, issues, sourcesToSave, skusToUpdate);

                                    List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                    for (Issue i : issues) {
                                        CategoryIssue ci = new CategoryIssue(i, parentCategory);
                                        categoryIssueList.add(ci);
                                    }

                                    // In this combined handler, issues and their category links
                                    // are saved before titles are updated. The persisted callback
                                    // fires only after both are done.
                                    saveCategoriesIssues(categoryIssueList);

                                    // The runnable posted above reads the titles field when it
                                    // runs, so the "got" callback may see either the transformed
                                    // titles or this updated list. The persisted callback always
                                    // sees this one.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    List<CategoryTitle> categoryTitleList = new ArrayList<CategoryTitle>();
                                    for (Title t : titles) {
                                        CategoryTitle ct = new CategoryTitle(t, parentCategory);
                                        categoryTitleList.add(ct);
                                    }

                                    saveCategoriesTitles(categoryTitleList);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestIssuesAndTitlesAndCategoriesPersisted(titles, issues, categoriesToSave, error);
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        } else {
                            // On error all three lists are null and only the "got" callback fires,
                            // called directly on the callback thread.
                            kioskKitCategoriesListener.onRequestIssuesAndTitlesAndCategoriesGot(null, null, null, error);
                        }
                    }

                    @Override
                    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> subcategories, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveSubcategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categoriesToSave = new ArrayList<Category>();
                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);
                                    // The returned parent is not needed here because no issues or
                                    // titles are linked in this handler.
                                    assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestCategoriesGot(categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // Unlike the items handlers, subcategories are cleared and
                                    // saved here without a null or empty check.
                                    clearDifferencesForCategories(subcategories);
                                    saveCategories(categoriesToSave);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestCategoriesPersisted(categoriesToSave, error);
                                }
                            };
                            saveSubcategoriesAsyncTask.submit();
                        } else {
                            // On error this handler calls onRequestSubcategoriesGot with a null
                            // list, while success goes through onRequestCategoriesGot and
                            // onRequestCategoriesPersisted.
                            kioskKitCategoriesListener.onRequestSubcategoriesGot(null, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request issues, titles and categories for a category.
     *
     * @param categoryId               The category id.
     * @param offset                   the offset of the first item.
     * @param limit                    the maximum number of items.
     * @param getCategories            the get categories.
     * @param kioskKitCategoriesListener the kiosk kit categories listener.
     */
    public void requestItemsForCategory(final String categoryId, final int offset, final int limit, final boolean getCategories, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Behaves the same as the full overload with issueFields set to null.
        requestItemsForCategory(categoryId, null, offset, limit, getCategories, kioskKitCategoriesListener);

    }

    /**
     * Handles the in-app purchase of a subscription.
     */
    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;
        private String _title;
        private KioskKitPurchaseListener _purchaseListener;

        /**
         * Constructor.
         *
         * @param id                the id.
         * @param subscriptionTitle the subscription title.
         * @param purchaseListener  the purchase listener.
         */
        public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) {
            _title = subscriptionTitle;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            boolean result = false;

            // The product is added to the account here; the result is not reported back.
            KioskKitController.this.addProductToCurrentAccount(purchaseData, _purchaseListener);

            // This always returns false, whatever addProductToCurrentAccount does.
            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
            // Success is reported through the listener built by createOnSubscriptionAddedListener,
            // with a NoError error and the stored subscription title.
            createOnSubscriptionAddedListener(_purchaseListener)
                    .onSubscriptionAdded(_title, productId, _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError), _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int type, String message, boolean errorMessageAlreadyShown) {
            ConnectionError connectionError;

            // Error types map as follows: 2 becomes SubscriptionAlreadyBoughtError, 4 becomes
            // InAppProductSkuError and 3 becomes UserCancelNoError. Any other value, including 5,
            // becomes ActionFailedError. The billing message is attached in every case.
            if (type == 2) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (type == 4) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (type == 3) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }
            connectionError.setAditionalMessage(message);

            // errorMessageAlreadyShown is forwarded unchanged, so the listener decides whether to
            // show anything more.
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

    /**
     * Handles the in-app purchase of an issue.
     */
    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;
        private String _issueId;
        private KioskKitPurchaseListener _purchaseListener;

        /**
         * Constructor.
         *
         * @param issueId          the issue id.
         * @param purchaseListener the purchase listener.
         */
        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
            _issueId = issueId;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            boolean result = false;

            // The product is added to the account here; the result is not reported back.
            KioskKitController.this.addProductToCurrentAccount(purchaseData, _purchaseListener);

            // This always returns false, whatever addProductToCurrentAccount does.
            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
            // Success is reported through the issue-added listener with a NoError error and the
            // issue id given to the constructor.
            ConnectionError noError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
            KioskKitController.this.createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true)
                    .onIssueAdded(_issueId, noError, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int type, String message, boolean errorMessageAlreadyShown) {
            ConnectionError connectionError;

            // This is the same mapping as the subscription validator except that 2 becomes
            // IssueAlreadyBoughtError, and type 5 here becomes ConsumableAlreadyBoughtError
            // instead of ActionFailedError.
            if (type == 2) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (type == 4) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (type == 3) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (type == 5) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            connectionError.setAditionalMessage(message);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

}
