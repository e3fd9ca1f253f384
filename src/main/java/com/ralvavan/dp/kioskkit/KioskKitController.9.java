package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges ConnectionHelper results with local storage: pending subscriptions and the push id live
 * in SharedPreferences, and categories live in the data controller's DAOs.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
		OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

	/**
	 * When true, addSubscription writes the receipt JSON and signature to the debug log.
	 */
	public static boolean LOG_ENABLE = false;

	private Context _context;
	private ConnectionHelper _connectionHelper;
    private KioskKitDataController _dataController;

    /**
     * Saves the pending subscription and adds it to the current account
     */
    public void addSubscription(final String productID, final String titleId,
                                final String receipJson, final String signature,
                                final String apiVersion, final boolean isSandboxMode,
                                final KioskKitPurchaseListener purchaseRequesterListener) {
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addSubscription =>");
            Log.d("KioskKitController", "productID = " + productID);
            Log.d("KioskKitController", "titleId = " + titleId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }

        // Saved before the request is queued, so the pending subscription is already stored
        // whatever the request's outcome.
        saveSubscriptionPurchasing(productID, titleId, receipJson, signature, apiVersion, isSandboxMode);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.addSubscriptionToCurrentAccount(productID, titleId,
                        receipJson, signature, apiVersion,
                        isSandboxMode, createOnSubscriptionAddedListener(purchaseRequesterListener));
            }
        };

        executeDPConnectionTask(task);
    }

	/**
	 * Stores one pending subscription in private preferences as {"SubscriptionsPendingMapKey": [
	 * ...PurchaseData... ]}. At most one entry per subscription id is kept. Any exception is
	 * printed and the save is dropped.
	 */
	public void saveSubscriptionPurchasing(String productID, String titleId, String receipJson, String signature, String apiVersion, boolean isSandboxMode){
		try{
			PurchaseData purchaseData = new PurchaseData();
			purchaseData.setSubscriptionId(productID);
			purchaseData.setTitleId(titleId);
			purchaseData.setReceipJson(receipJson);
			purchaseData.setSignature(signature);
			purchaseData.setApiVersion(apiVersion);
			purchaseData.setIsSandboxMode(isSandboxMode);

			//Remove duplicate suscriptions
			List<PurchaseData> purchasesDatas = new ArrayList<PurchaseData>();
			purchasesDatas.addAll(loadSubscriptionsPurchasing());
			for(Iterator<PurchaseData> iterator = purchasesDatas.iterator();iterator.hasNext();){
				PurchaseData purchaseSaved = iterator.next();
				// A new purchase replaces any stored entry with the same subscription id. For
				// example, saving "A" over [A, B] leaves [B, A]: the newest entry is always last.
				if(purchaseSaved.getSubscriptionId().equals(purchaseData.getSubscriptionId())){
					iterator.remove();
				}
			}

			purchasesDatas.add(purchaseData);

			SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();

			HashMap<String, Object> purchasesHashMap = new HashMap<String, Object>();
			purchasesHashMap.put("SubscriptionsPendingMapKey", purchasesDatas);
			Gson gson = new Gson();

			String purchasesJSON = gson.toJson(purchasesHashMap);
			subscriptionsEditorPref.putString("SubscriptionsPendingKey", purchasesJSON);

			// commit() writes synchronously, so the entry is on disk before addSubscription starts
			// the network request.
			subscriptionsEditorPref.commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null. If reading or parsing throws, the entries collected so far are returned,
	 * which is an empty list when the failure comes before the loop.
	 */
	public List<PurchaseData> loadSubscriptionsPurchasing(){
		List<PurchaseData> purchasesSaved = new ArrayList<PurchaseData>();
		try{
			SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);

			// "{}" is the default when nothing has been saved, so a first run yields an empty
			// list.
			String purchaseJSONSaved = subscriptionsPref.getString("SubscriptionsPendingKey", "{}");
			HashMap<String, Object> purchasesSavedHashMap = JSONUtils.dictionaryWithJSONString(purchaseJSONSaved);

			List<HashMap<String, Object>> subscriptionsData = null;

			if (purchasesSavedHashMap.containsKey("SubscriptionsPendingMapKey")){
				subscriptionsData = (List<HashMap<String, Object>>) purchasesSavedHashMap.get("SubscriptionsPendingMapKey");
			}

			if(subscriptionsData != null){
				// Map entries that are null or empty are skipped, because
				// transformToTransactionData returns null for them.
				for (HashMap<String, Object> subscriptionData : subscriptionsData){
					PurchaseData purchaseData = transformToTransactionData(subscriptionData);
					if (purchaseData != null){
						purchasesSaved.add(purchaseData);
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return purchasesSaved;
	}

	/**
	 * Reads the keys Gson wrote for PurchaseData's fields. If those field names change, these keys
	 * have to change with them. Returns null for a null or empty map.
	 */
	public PurchaseData transformToTransactionData(HashMap<String, Object> purchaseDataHashMap) {
		PurchaseData purchaseData = null;
		if (purchaseDataHashMap != null && !purchaseDataHashMap.isEmpty()){
			purchaseData = new PurchaseData();

			purchaseData.setApiVersion((String) purchaseDataHashMap.get("_apiVersion"));
			purchaseData.setIssueId((String) purchaseDataHashMap.get("_issueId"));
			purchaseData.setPayload((String) purchaseDataHashMap.get("_payload"));
			purchaseData.setReceipJson((String) purchaseDataHashMap.get("_receipJson"));
			purchaseData.setRequestId((String) purchaseDataHashMap.get("_requestId"));
			purchaseData.setSignature((String) purchaseDataHashMap.get("_signature"));

			purchaseData.setSubscriptionId((String) purchaseDataHashMap.get("_subscriptionId"));
			purchaseData.setTitleId((String) purchaseDataHashMap.get("_titleId"));
		}

		return purchaseData;
	}

	public void clearSuscriptionsPurchasing(){
		try {
			SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
			// Stores "" instead of removing the key. loadSubscriptionsPurchasing returns an empty
			// list whether that value parses to an empty map or fails.
			subscriptionsEditorPref.putString("SubscriptionsPendingKey", "");
			subscriptionsEditorPref.commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the pending list without the given id: loads everything, empties the store, then
	 * saves back each entry whose id differs. Entries with an empty id are always kept, and an
	 * empty subscriptionId keeps every entry.
	 */
	public void clearSubscriptionPurchasing(String subscriptionId){
		List<PurchaseData> subscriptionsPurchased = loadSubscriptionsPurchasing();
		clearSuscriptionsPurchasing();
		for (PurchaseData subscriptionPurchased : subscriptionsPurchased){
			if (TextUtils.isEmpty(subscriptionPurchased.getSubscriptionId()) || TextUtils.isEmpty(subscriptionId) || (!subscriptionPurchased.getSubscriptionId().equals(subscriptionId))){
				// Re-saving goes through saveSubscriptionPurchasing, so only the fields that
				// method takes are written back. Issue id, payload and request id read from
				// storage are not carried over.
				saveSubscriptionPurchasing(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(),
						subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode());
			}
		}
	}

    /**
     * A null error is treated like a failure and logged as RESULT_NOT_OK.
     */
    @Override
    public void onProductAdded(String receipJson, String signature, ConnectionError error) {

        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_OK");

        } else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError ||
                error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");

        } else {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
        }
    }

    /**
     * Restores the transaction through the connection helper
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener listener) {
        // The payload is the "purchaseToken" from the receipt JSON. If the receipt does not parse
        // or has no such key, the restore still runs with an empty payload.
        String payloadValue = "";
        try {
            JSONObject purchaseInfo = new JSONObject(receipJson);
            payloadValue = purchaseInfo.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String payload = payloadValue;

        // Runs on the shared handler thread. The caller's listener, which may be null, is called
        // after the result is logged.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, payload, apiVersion, isSandboxMode, new OnTransactionRestoredListener() {
                    @Override
                    public void onTransactionRestored(ConnectionError error, String payload) {
                        logProductRestored(receipJson, signature, error);
                        if (listener != null) {
                            listener.onTransactionRestored(error, payload);
                        }
                    }
                });
            }
        });
    }

    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode) {
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }

    /**
     * Log the restoreTransaction result
     */
    public void logProductRestored(String receipJson, String signature, ConnectionError error) {
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_OK");

        } else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError ||
                error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");

        } else {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));
        }
    }

    /**
     * Map a push error code to the matching connection error
     *
     * @return the connection error for the code
     */
    private ConnectionError getPushError(int errorCode) {

        // Any code other than 2 to 5, including 1 and unknown codes, maps to PushServiceError.
        ConnectionError.ConnectionErrorType errorType = ConnectionError.ConnectionErrorType.PushServiceError;
        if (errorCode == 1) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceError;
        }
        if (errorCode == 2) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceMissing;
        }
        if (errorCode == 3) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        }
        if (errorCode == 4) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        }
        if (errorCode == 5) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }

        return ConnectionErrorFactory.getInstance(_context).getError(errorType);
    }

    /**
     * Save the push registration id and the current application version
     *
     * @param registrationId registration id
     */
    private void savePushRegistrationId(String registrationId) {
        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        int appVersion = getApplicationVersion(_context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PushRegistrationIdKey", registrationId);
        // The app version is stored with the id so that a stored id stops being used after an app
        // update.
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    /**
     * Get the push registration id from preference if the app version is the same
     *
     * @return push registration id
     */
    private String loadPushRegistrationId() {
        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("PushRegistrationIdKey", "");
        if (registrationId.length() == 0) {
            return "";
        }

        // The default is Integer.MIN_VALUE, not 0. getApplicationVersion returns 0 when the lookup
        // fails, so a missing stored version can never match that fallback and be taken as
        // current.
        int registeredVersion = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
        int currentVersion = getApplicationVersion(_context);
        // After the version changes the stored id is ignored and "" is returned. It is not
        // deleted, and it will be overwritten on the next save.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Renames "moreToLoad" to "MoreToLoad". If the key is absent or dataMap is null, the result is
     * an empty map, not false.
     */
    private static HashMap<String, Object> parseRequestInfos(HashMap<String, Object> dataMap) {
        final HashMap<String, Object> res = new HashMap<>();

        if(dataMap != null && dataMap.containsKey("moreToLoad")) {
            res.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false));
        }

        return res;
    }

    /**
     * If two titles share an id, the later one in the list replaces the earlier.
     */
    private static HashMap<String, Title> titleListToHashmap(List<Title> titles) {
        final HashMap<String, Title> res = new HashMap<>();
        for (Title title : titles) {
            res.put(title.getId(), title);
        }
        return res;
    }

    /**
     * If two issues share an id, the later one in the list replaces the earlier.
     */
    private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues) {
        final HashMap<String, Issue> res = new HashMap<>();
        for (Issue issue : issues) {
            res.put(issue.getId(), issue);
        }
        return res;
    }

    /**
     * Returns 0 if the package info cannot be read.
     */
    private static int getApplicationVersion(Context context) {
        int applicationVersion = 0;
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = packageInfo.versionCode;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return applicationVersion;
    }

    @NonNull
    public String getDefaultFeaturedItemKey() {
        // Any device type other than PHONE gets the "tablet" key.
        return DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
    }

    /**
     * Resolves the issue's categories through the CategoryIssue join table, then loads them
     * ordered by name. Returns an empty list for a null issue or null id.
     */
    public List<Category> getCategoriesForIssue(Issue issue) {
        List<Category> categories = new ArrayList<>();
        if (issue != null && issue.getId() != null) {
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("issueId", issue.getId());
            List<Object> categoryIds = new ArrayList<>();
            for (CategoryIssue ci : categoryIssueList) {
                categoryIds.add(ci.getCategory().getId());
            }
            categories = _dataController.getCategoryDao().query("id", categoryIds, "name", false, null);
        }
        return categories;
    }

    /**
     * Same join lookup as getCategoriesForIssue, but through CategoryTitle.
     */
    public List<Category> getCategoriesForTitle(Title title) {
        List<Category> categories = new ArrayList<>();
        if (title != null && title.getId() != null) {
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("titleId", title.getId());
            List<Object> categoryIds = new ArrayList<>();
            for (CategoryTitle ct : categoryTitleList) {
                categoryIds.add(ct.getCategory().getId());
            }
            categories = _dataController.getCategoryDao().query("id", categoryIds, "name", false, null);
        }
        return categories;
    }

    /**
     * Finds issues through the CategoryIssue links of this category, ordered by name. Returns an
     * empty list for a null category or null id.
     */
    public List<Issue> getIssuesForCategory(Category category) {
        List<Issue> issues = new ArrayList<>();
        if (category != null && category.getId() != null) {
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("categoryId", category.getId());
            List<Object> issueIds = new ArrayList<>();
            for (CategoryIssue ct : categoryIssueList) {
                issueIds.add(ct.getIssue().getId());
            }
            issues = _dataController.getIssueDao().query("id", issueIds, "name", false, null);
        }
        return issues;

    }

    /**
     * Finds titles through the CategoryTitle links of this category, ordered by name.
     */
    public List<Title> getTitlesForCategory(Category category) {
        List<Title> titles = new ArrayList<>();
        if (category != null && category.getId() != null) {
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("categoryId", category.getId());
            List<Object> titleIds = new ArrayList<>();
            for (CategoryTitle ct : categoryTitleList) {
                titleIds.add(ct.getTitle().getId());
            }
            titles = _dataController.getTitleDao().query("id", titleIds, "name", false, null);
        }
        return titles;

    }

    /**
     * Only direct children, matched on categoryParentId; deeper levels are not included.
     */
    public List<Category> getSubcategoriesForCategory(Category category) {
        List<Category> subcategories = new ArrayList<>();
        if (category != null && category.getId() != null) {
            subcategories = _dataController.getCategoryDao().queryEqual("categoryParentId", category.getId());
        }
        return subcategories;
    }

    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }

    /**
     * Writes are synchronized on _dataController so that saves from background tasks do not run
     * concurrently. The bulk variants below skip null and empty lists.
     */
    protected final void saveCategory(@Nullable Category category) {
        if (category != null) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }
    }

    protected final void saveCategoriesIssues(@Nullable List<CategoryIssue> categoriesIssues) {
        if (categoriesIssues != null && !categoriesIssues.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoriesIssues);
            }
        }
    }

    protected final void saveCategoriesTitles(@Nullable List<CategoryTitle> categoriesTitles) {
        if (categoriesTitles != null && !categoriesTitles.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoriesTitles);
            }
        }
    }

    protected final void saveCategories(@Nullable List<Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }
    }

    /**
     * Returns null for an empty id or when no row matches. If several rows match, the first one is
     * used.
     */
    public Category getCategoryWithId(@NonNull String categoryId) {
        Category category = null;
        if (!TextUtils.isEmpty(categoryId)) {
            List<Category> categories = _dataController.getCategoryDao().queryEqual("id", categoryId);
            if (categories.size() > 0) {
                category = categories.get(0);
            }
        }
        return category;
    }

    /**
     * Subcategories are left unchanged when the parent is not yet stored. The parent, or null, is
     * returned either way.
     */
    private Category assignCategoryParentToSubcategories(String categoryId, List<Category> categoriesToSave) {
        Category parentCategory = getCategoryWithId(categoryId);

        if (categoriesToSave != null && !categoriesToSave.isEmpty() && parentCategory != null) {
            for (Category c : categoriesToSave) {
                c.setCategoryParent(parentCategory);
            }
        }
        return parentCategory;
    }

    protected Category transformCategoryInfoToCategory(CategoryInfo ci) {
        Category c = new Category();
        c.setId(ci.getCategoryId());
        c.setName(ci.getName());
        c.setDescription(ci.getDescription());
        c.setItemsCount(ci.getItemsCount());
        c.setSubcategoriesCount(ci.getSubcategoriesCount());
        c.setHeaderImagesIdsString(ci.getHeaderImagesIds());
        c.setImagesIdsString(ci.getImagesIds());
        c.setHeaderText(ci.getHeaderText());

        Gson gson = new Gson();
        // Metadata is kept as a JSON string on the Category.
        c.setMetaDatasString(gson.toJson(ci.getMetadata()));

        String typeOfItemsString = ci.getTypeOfItems();
        // Having subcategories takes priority over the server's typeOfItems. Values other than
        // "issue" or "title" leave the type unset.
        if (ci.getSubcategoriesCount() > 0) {
            c.setTypeOfItems(CategoryTypeOfItems.CATEGORY);
        } else if (typeOfItemsString.equalsIgnoreCase("issue")) {
            c.setTypeOfItems(CategoryTypeOfItems.ISSUE);
        } else if (typeOfItemsString.equalsIgnoreCase("title")) {
            c.setTypeOfItems(CategoryTypeOfItems.TITLE);
        }

        return c;
    }

    protected List<Category> transformCategoryInfoToCategory(List<CategoryInfo> ciList) {
        List<Category> cList = new ArrayList<Category>();

        if (ciList != null && !ciList.isEmpty()) {
            for (CategoryInfo ci : ciList) {
                cList.add(transformCategoryInfoToCategory(ci));
            }
        }

        return cList;
    }

    public void requestAllCategories(final int limit, final int offset, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllCategories(new AllCategoriesListener() {
                    @Override
                    public void onAllCategoriesFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        // On error the listener gets onRequestCategoriesGot with a null list, and
                        // onRequestCategoriesPersisted is never called.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private List<Category> categories;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categories = transformCategoryInfoToCategory(categoriesInfo);
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestCategoriesGot(categories, error);
                                        }
                                    };

                                    // Listeners get the converted categories on the UI thread
                                    // before they are written to the database.
                                    // onRequestCategoriesPersisted follows only after the save
                                    // below.
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // Differences are cleared against the fresh server list before
                                    // saving, so the stored categories follow the latest response.
                                    clearDifferencesForCategories(categoriesInfo);
                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);

                                }
                            };

                            saveCategoriesAsyncTask.submit();
                        } else {
                            kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }




}
