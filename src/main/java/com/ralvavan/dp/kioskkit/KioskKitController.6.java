package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreElementInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.model.PurchaseData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Controller that regroup most commonly used methods
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {
    /**
     * Set if logs from the library are enable or not
     */
    static public boolean LOG_ENABLE = false;

    /**
     * Set to true if you want this controller to request only for titles infos from Digital Platform (not issues/sources, but it is still possible to request them manually).
     */
    static public boolean UPDATED_ONLY_TITLES = false;

    /**
     * Set to true if you don't want Digital Platform Controller to request for user subscriptions.
     */
    static public boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;

    /**
     * Set to true if you want to request all user subscriptions from all title.
     * <br>NOTE : done only if {@link KioskKitController#DONT_REQUEST_USER_SUBSCRIPTIONS} == false
     */
    static public boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;

    /**
     * Connection helper
     */
    private ConnectionHelper _connectionHelper;

    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Context of the application
     */
    private Context _context;

    private KioskKitDataController _dataController;

    /**
     * @return a list of {@link Title} with persistence
     */
    @NonNull
    private List<Title> updateTitlesInDatabase(List<TitleInfo> allTitles) {

        // Stale titles are removed and surviving ones are rewritten before this loop starts. The
        // lookup at getTitleWithId therefore only sees titles still sent by the platform. skuSet
        // collects the sku of every parent and child product, skipping empty ones, so that prices
        // are refreshed once, after the loop.
        Set<String> skuSet = new HashSet<>();
        // Delete old/outdated titles
        clearDifferencesForTitles(allTitles);

        // The account-wide subscription request runs once, before the loop. The per-title request
        // further down runs only when MULTIPLE_TITLES_SUBSCRIPTIONS is false. The two never both
        // run, and DONT_REQUEST_USER_SUBSCRIPTIONS suppresses both.
        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            requestApplicationUserSubscriptions();
        }

        List<Title> titlesToSave = new ArrayList<Title>();

        // For all titles
        for (TitleInfo titleInfo : allTitles) {
            // Update current title with informations of the TitleInfo
            String titleId = titleInfo.getId();
            // For a surviving title, this returns the copy clearDifferencesForTitles just rebuilt
            // from the same TitleInfo. A new title is built from the info.
            Title title = getTitleWithId(titleId);
            if (title == null) {
                title = Title.getTitleFromTitleInfo(titleInfo);
            }
            titlesToSave.add(title);

            // For all products of the TitleInfo
            List<Product> productsToSave = new ArrayList<Product>();
            for (ProductInfo productInfo : titleInfo.getProducts()) {
                // Create the product (issue, auto-subscription or subscription)
                Product parentSubscriptionProduct = getProductWithId(productInfo.getProductId());
                // A stored product is updated in place rather than rebuilt, so fields not set from
                // ProductInfo keep their stored values.
                if (parentSubscriptionProduct == null) {
                    parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo, title);
                } else {
                    parentSubscriptionProduct.updateProductFromProductInfo(productInfo, title);
                }
                if (!TextUtils.isEmpty(parentSubscriptionProduct.getSku())) {
                    skuSet.add(parentSubscriptionProduct.getSku());
                }
                // Add the created product to product's list
                productsToSave.add(parentSubscriptionProduct);

                // In the case of the product is a subscription containing subscription products, create subscription products
                if (productInfo.getSubscriptionProducts() != null) {
                    // Child subscription products get the parent as family and are saved in the
                    // same batch.
                    for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {
                        // Create the subscription.
                        Product subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());
                        if (subscriptionProduct == null) {
                            subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription, title);
                        } else {
                            subscriptionProduct.updateProductFromProductInfo(productInfoSubscription, title);
                        }
                        if (!TextUtils.isEmpty(subscriptionProduct.getSku())) {
                            skuSet.add(subscriptionProduct.getSku());
                        }
                        // Affect the parent subscription
                        subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);

                        // Add the created product to product's list
                        productsToSave.add(subscriptionProduct);
                    }
                }
            }
            // The title is saved before its products so the products' link to it can be stored.
            // Products are saved with keepSubscribedInfos true, so a subscribed flag already in
            // the database is not lost when the incoming info lacks it.
            saveTitle(title);

            // Save all products links to the current title into the database
            saveProducts(productsToSave, true);

            // Issue and subscription requests need an id. A title without one is saved but never
            // queried.
            if(title.getId() != null) {
                if(!UPDATED_ONLY_TITLES) {
                    // For each title, update the list of issues
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List< Issue > issues, ConnectionError error) {
                            // This callback runs once per title. A title whose issue list is empty
                            // reports NoIssuesError even when other titles do have issues, and
                            // performIssueListUpdated can fire several times in one update.
                            if(ConnectionError.ConnectionErrorType.NoError == error.getType()) {
                                if(issues.size() != 0) {
                                    performIssueListUpdated();
                                } else {
                                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                }
                            } else {
                                performError(error);
                            }
                        }
                    });
                }

                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestUserSubscriptionsForTitleId(title.getId());
                }
            }
        }

        // No more product should have an autoid
        int nOfDeleteItem = deleteAutoProducts();
        // Runs after all products of every title are saved. It removes each product whose id
        // begins with "auto".
        if (LOG_ENABLE) {
            Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);
        }


        // With an empty list, clearDifferencesForTitles has already deleted every stored title
        // before NoTitlesError is reported.
        if(allTitles.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        // Runs after the products are saved so they can be found by sku. It is called even when
        // skuSet is empty.
        KioskKitProductController.getInstance().updatePricesForProducts(_context, skuSet);

        // Add the subscriptions still being purchased to the current account
        try {
            // Every pending subscription purchase is replayed on a connection task. Any exception
            // while loading or scheduling clears the whole pending list, so entries not yet
            // scheduled are not retried later.
            List<PurchaseData> subscriptionsPurchasing = loadSubscriptionsPurchasing();
            for (PurchaseData subscriptionPurchased : subscriptionsPurchasing) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);
                    }
                };
                executeDPConnectionTask(task);

            }
        } catch (Exception e) {
            e.printStackTrace();
            clearSuscriptionsPurchasing();
        }

        return titlesToSave;
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# Title querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Save a title into the database
     * @param title Title to save
     */
    private void saveTitle(Title title) {
        // Writes lock on _dataController so concurrent saves do not interleave. Reads in this
        // class do not take this lock.
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(title);
        }
    }

    /**
     * Save a list of titles into the database
     * @param titles List of titles to save
     */
    private void saveTitles(List<Title> titles) {
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(titles);
        }
    }

    /**
     * Delete a title and all its links
     * @param toRemove title to remove
     * @return true if everything went fine, false otherwise
     */
    private boolean deleteTitle(Title toRemove) {
        boolean result = true;

        // Issues and products go before the title row. &= does not short-circuit, so every
        // deletion is still attempted after a failure.
        List<Issue> issuesToDelete = toRemove.getIssues();
        for (Issue issue : issuesToDelete) {
            result &= deleteIssue(issue);
        }

        // Get all products linked to this title
        List<Product> ProductsToDelete = toRemove.getProducts();
        for (Product p : ProductsToDelete) {
            result &= deleteProduct(p);
        }

        // The title counts as deleted when at least one row was removed.
        return (result &= _dataController.getTitleDao().delete("id", toRemove.getId()) > 0);
    }

    /**
     * @return the list of all titles
     */
    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }

    /**
     * @param ascending {@code true} if sorted ascending, descending otherwise
     * @return the list of all titles sorted by name
     */
    public List<Title> getTitlesSortedByName(boolean ascending) {
        // Null conditions return every title, ordered by name.
        return getTitlesWithConditions(null, ascending);
    }

    /**
     * Retrieve the list of {@link Title} from all titles where {@link Title} verify equal conditions
     *
     * @param equalConditions Hashmap of {@code <column, value>} to test the equality of raws elements
     * @param ascending       {@code true} if sorted ascending, descending otherwise
     * @return a list of {@link Title} matching passed conditions
     */
    @NonNull
    public List<Title> getTitlesWithConditions(@Nullable HashMap<String, Object> equalConditions, boolean ascending) {
        return _dataController.getTitleDao().query(equalConditions, "name", ascending, -1l, -1l);
    }

    /**
     * Retrieve the {@link Title} corresponding to the given param
     * @param titleId given id of the {@link Title} we are looking for
     * @return A {@link Title} instance or null if it does not exist
     */
    public Title getTitleWithId(@NonNull String titleId) {
        Title title = null;
        // A null or empty id returns null without querying, and only the first match is returned.
        if(!TextUtils.isEmpty(titleId)) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }
        return title;
    }

    /**
     * Delete old/outdated {@link Title}
     * @param newTitles List of {@link TitleInfo} used to search for old {@link Title}s
     */
    private void clearDifferencesForTitles(@NonNull List<TitleInfo> newTitles) {
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<>();
        List<Title> titlesToSave = new ArrayList<>();

        // Fill the map of new titles to be able to check for deleted titles
        for(TitleInfo newTitle : newTitles) {
            // With duplicate ids in the incoming list, the last TitleInfo wins.
            newTitlesMap.put(newTitle.getId(), newTitle);
        }
        // Check if current titles has been updated or deleted
        for(Title currentTitle : currentTitles) {
            // A surviving title is replaced by a new Title built only from its TitleInfo.
            if(newTitlesMap.containsKey(currentTitle.getId())) {
                // Title still remains, update it
                titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())));
            } else {
                // Title does not remain, it needs to be removed
                titlesToDelete.add(currentTitle);
            }
        }

        // Apply changes
        if(!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }
        // The return value is ignored, so a partial cascade failure does not stop the update.
        for(Title title : titlesToDelete) {
            deleteTitle(title);
        }

        Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# Product querying
    //##################################################################################################################
    //##################################################################################################################


    /**
     * Method to save any product in the database.
     * @param product the product to save.
     */
    protected final void saveProduct(@Nullable Product product) {
        saveProduct(product, false);
    }

    /**
     * Method to save any product in the database. Can keep the subscribed informations of existing products in the database
     * @param product the product to save.
     * @param keepSubscribedInfos boolean to say if the isSubscribed informations is kept.
     */
    protected final void saveProduct(@Nullable Product product, boolean keepSubscribedInfos) {
        if(product != null){
            // A product whose interval is null or exactly "Unlimited" (case-sensitive) is silently
            // not saved.
            if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                // Only a product not yet marked subscribed inherits the stored flag, so true is
                // never downgraded. Example: incoming false and stored true gives saved true;
                // incoming true is saved as true whatever is stored.
                if (keepSubscribedInfos && !product.isSubscribed()) {
                    Product oldProduct = getProductWithId(product.getId());
                    if (oldProduct != null) {
                        product.setSubscribed(oldProduct.isSubscribed());
                    }
                }
                synchronized (_dataController) {
                    _dataController.getProductDao().createOrUpdate(product);
                }
            }
        }
    }

    /**
     * Method to save any products in the database.
     * @param products products to save.
     */
    protected final void saveProducts(@Nullable List<Product> products) {
        saveProducts(products, false);
    }

    /**
     * Method to save any products in the database. Can keep the subscribed informations of existing products in the database
     * @param products products to save.
     * @param keepSubscribedInfos boolean to say if the isSubscribed informations is kept.
     */
    protected final void saveProducts(@Nullable List<Product> products, boolean keepSubscribedInfos) {
        if (products != null && !products.isEmpty()) {
            List<Product> productsToSave = new ArrayList<>();
            Product product;
            for (Iterator<Product> iterator = products.iterator(); iterator.hasNext(); ) {
                product = iterator.next();
                // The same interval filter as saveProduct. If every product is filtered out,
                // createOrUpdate receives an empty list.
                if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                    productsToSave.add(product);
                }
            }
            synchronized (_dataController) {
                // Keeping the stored subscribed flag is delegated to
                // KeepProductSubscribedValueTrigger rather than a per-product lookup.
                if (keepSubscribedInfos) {
                    _dataController.getProductDao().createOrUpdate(productsToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    _dataController.getProductDao().createOrUpdate(productsToSave);
                }
            }
        }
    }

    /**
     * Delete a product and its subscription(s) and links with titles
     * @param toRemove Product to delete
     * @return true if everything went fine, false otherwise
     */
    private boolean deleteProduct(Product toRemove) {
        boolean result = true;

        // Get all products linked to this product (if it is a subscription family product)
        List<Product> ProductsToDelete = toRemove.getSubscriptions();
        // Recursion removes children before their family product, so depth follows the
        // subscription chain.
        for (Product p : ProductsToDelete) {
            result &= deleteProduct(p);
        }

        // A product without an id only has its children deleted. Success here means exactly one
        // row was removed.
        if(toRemove.getId() != null) {
            // Delete the product itself
            result &= (1 == _dataController.getProductDao().delete("id", toRemove.getId()));
        }

        return result;
    }

    /**
     * @return a list of all subcribed products in the database.
     */
    public List<Product> getAllSubscribedProducts() {
        return _dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    /**
     * Delete all products with auto id
     * @return the number of deleted products
     */
    private int deleteAutoProducts() {
        // Prefix match on the id column; the result is the number of rows removed.
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    /**
     * @return a list of all products in the database.
     */
    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }

    /**
     * @return the product with the provided id
     */
    public Product getProductWithId(@NonNull String productId) {
        Product product = null;
        // A null or empty id returns null without querying, and only the first match is returned.
        if(!TextUtils.isEmpty(productId)) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * @return the product with the provided sku
     */
    public Product getProductWithSku(@NonNull String sku) {
        Product product = null;
        // A null or empty sku returns null; the first match wins when skus repeat.
        if(!TextUtils.isEmpty(sku)) {
            List<Product> products = _dataController.getProductDao().queryEqual("sku", sku);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * Get the Product corresponding to the given typeOfIssue
     * @return the product with the provided typeOfIssue
     */
    public Product getProductWithTypeOfIssue(@NonNull String typeOfIssue) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("typeOfIssue", typeOfIssue);
        // Ordered by id ascending with a limit of 1, so the lowest id among matches is returned.
        List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1l, -1l);
        return (products != null && !products.isEmpty()) ? products.get(0) : null;
    }

    /**
     * @return has subscription elements
     */
    public boolean hasSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        return (_dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0);
    }

    /**
     * @return a list of all subscriptions
     */
    public List<Product> getSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        return _dataController.getProductDao().query(andEquals, andNotEquals, "id", true, -1l, -1l);
    }

    /**
     * @return the subscriptions, without those having no price unless the user is a tester
     */
    public List<Product> getAvailableSubscriptions() {
        List<Product> loadedSubscriptions = getSubscriptions();
        // A null query result is treated as an empty list.
        List<Product> subscriptions = loadedSubscriptions != null ? loadedSubscriptions : new ArrayList<Product>();
        // Testers also see subscriptions without a price. Removal edits the list returned by
        // getSubscriptions in place.
        if(!isTester()) {
            Iterator<Product> iterator = subscriptions.iterator();
            Product product;
            while (iterator.hasNext()) {
                product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    iterator.remove();
                }
            }
        }
        return subscriptions;
    }

    /**
     * @return has subscribed to a product ?
     */
    public boolean isSubscribed() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("isSubscribed", true);
        return (_dataController.getProductDao().countQuery(andEquals, null) > 0);
    }

    /**
     * Updates the subscribed products in database from subscription products infos.
     */
    private void updateProductsInDatabase(List<ProductInfo> subscribedProductInfos, Title currentTitle) {
        // Despite its name, this list holds products, not titles.
        List<Product> titlesToSave = new ArrayList<>();
        HashMap<String, Product> allProductsMap = new HashMap<>();

        List<Product> allProductsList = getAllProducts();
        for(Product product : allProductsList) {
            allProductsMap.put(product.getId(), product);
        }
        for (ProductInfo subscribedProductInfo : subscribedProductInfos) {
            Product subscribedProduct = Product.getProductFromProductInfo(subscribedProductInfo, currentTitle);
            subscribedProduct.setSubscribed(true);
            // A product already known by id keeps its stored subscription family, and its fresh
            // copy replaces the stored one.
            if(allProductsMap.containsKey(subscribedProduct.getId())) {
                subscribedProduct.setSubscriptionFamily(allProductsMap.get(subscribedProduct.getId()).getSubscriptionFamily());
                titlesToSave.add(subscribedProduct);
                // The id is added to the user's subscribed list at most once.
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            } else {
                // An unknown id is matched by label against all stored products. The first match
                // in HashMap iteration order wins, and that order is unspecified.
                boolean found = false;
                Set<String> allProductsMapSet = allProductsMap.keySet();
                Product titleProduct;
                for (String titleProductsMapKey : allProductsMapSet) {
                    titleProduct = allProductsMap.get(titleProductsMapKey);
                    if (!TextUtils.isEmpty(titleProduct.getLabel())
                            && !TextUtils.isEmpty(subscribedProduct.getLabel())
                            && titleProduct.getLabel().contentEquals(subscribedProduct.getLabel())) {
                        subscribedProduct.setSubscriptionFamily(titleProduct.getSubscriptionFamily());
                        found = true;
                        break;
                    }
                }
                // With no label match, a fresh family with an auto id is attached. It is only
                // referenced here, not saved through saveProducts.
                if (!found) {
                    Product newFamily = new Product();
                    newFamily.setId(Product.getAutoId());
                    newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                    newFamily.setSubscribed(true);
                    newFamily.setLabel(subscribedProduct.getLabel());
                    subscribedProduct.setSubscriptionFamily(newFamily);
                }
                titlesToSave.add(subscribedProduct);
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            }
        }
        // Saved with keepSubscribedInfos false, since every product here is already marked
        // subscribed. Products with a null or "Unlimited" interval are still dropped.
        saveProducts(titlesToSave, false);
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# Source querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Get all sources
     * @return sources stored in database
     */
    public List<Source> getAllSources() {
        return _dataController.getSourceDao().query(null, "id", true, -1l, -1l);
    }

    /**
     * Save a {@link Source} into the database
     * @param source Source to save
     */
    protected final void saveSource(@Nullable Source source) {
        if(source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    /**
     * Save sources
     * @param sources sources to save
     */
    protected final void saveSources(@Nullable List<Source> sources) {
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }

    /**
     * Remove a sources list from database with keys comparison
     * @param toRemove List of sources to be removed
     */
    public void deleteSources(List<Source> toRemove) {
        // One delete call per source, without taking the data controller lock.
        for(Source current : toRemove) {
            _dataController.getSourceDao().delete("id", current.getId());
        }
    }

    /**
     * Deletes the {@link Source}s of the given issue
     */
    private void clearDifferencesForSources(@Nullable IssueInfo issueInfo) {
        if (issueInfo != null) {
            List<IssueInfo> issueInfoList = new ArrayList<>();
            issueInfoList.add(issueInfo);
            clearDifferencesForSources(issueInfoList);
        }
    }

    /**
     * Deletes the {@link Source}s of the given issues
     */
    private void clearDifferencesForSources(@Nullable List<IssueInfo> issueInfoList) {
        if (issueInfoList != null && !issueInfoList.isEmpty()) {
            // Uptime timestamp used only for the duration in the log line.
            long before = SystemClock.uptimeMillis();
            SuperDao<Source, String>.Deleter deleter = _dataController.getSourceDao().buildDeleter("id", true);
            try {
                if(deleter != null) {
                    for (IssueInfo ii : issueInfoList) {
                        // Removes stored sources whose ids appear in the incoming infos. Ids are
                        // gathered by the deleter and committed as one batch.
                        for (SourceInfo si : ii.getSourceInfos()) {
                            deleter.delete(si.getId());
                        }
                    }
                    deleter.commit();
                } else {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the timing log below still runs.
                e.printStackTrace();
            }
            Log.d("KioskKitController", "Deleting " + deleter.getIds().size() + " sources took " + (SystemClock.uptimeMillis() - before));
        }
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# StoreModel querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Save {@link StoreElement}s into the database
     * @param storeElements StoreElements to save
     */
    private void saveStoreElements(@Nullable List<StoreElement> storeElements) {
        if(storeElements != null && !storeElements.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getStoreElementDao().createOrUpdate(storeElements);
            }
        }
    }

    /**
     * Save a {@link StoreModel} into the database
     * @param storeModel StoreModel to save
     */
    private void saveStoreModel(@Nullable StoreModel storeModel) {
        if(storeModel != null) {
            synchronized (_dataController) {
                _dataController.getStoreModelDao().createOrUpdate(storeModel);
            }
        }
    }

    /**
     * Retrieve a StoreModel
     * @return Store model for given key if available else null
     */
    public StoreModel getStoreModel(@NonNull String storeModelKey, @Nullable String locale) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("id", storeModelKey);
        // The lookup uses only the key; locale does not affect the result.
        List<StoreModel> storeModelList = _dataController.getStoreModelDao().query(equalCond, "id", true, -1l, -1l);
        return storeModelList.isEmpty() ? null : storeModelList.get(0);
    }

    /**
     * Deletes passed StoreElements from database
     * @param storeElementList StoreElement list to be deleted
     */
    public void deleteStoreElements(List<StoreElement> storeElementList) {
        // Deletions run under the data controller lock, one delete call per element.
        synchronized (_dataController) {
            for (StoreElement current : storeElementList) {
                _dataController.getStoreElementDao().delete("id", current.getId());
            }
        }
    }

    /**
     * Delete store elements that are in previous store model
     * @param storeModelInfo Updated store model information to check differences
     */
    private void clearDifferencesForStoreElements(@Nullable StoreModelInfo storeModelInfo) {
        if (storeModelInfo != null) {
            // When no model is stored for this key, nothing is deleted.
            StoreModel currentStoreModel = getStoreModel(storeModelInfo.getId(), storeModelInfo.getLocale());
            List<StoreElement> currentStoreElementList;
            if (currentStoreModel != null) {
                currentStoreElementList = currentStoreModel.getStoreElements();
            } else {
                currentStoreElementList = new ArrayList<>();
            }

            List<StoreElement> storeElementsToDelete = new ArrayList<>();
            boolean found;
            for (StoreElement currentStoreElement : currentStoreElementList) {
                found = false;
                for (StoreElementInfo storeElementInfo : storeModelInfo.getElements()) {
                    // An element is kept if any incoming info has the same id. The inner loop does
                    // not stop at the first match, so the cost is stored count times incoming
                    // count.
                    if (storeElementInfo.getId().contentEquals(currentStoreElement.getId())) {
                        found = true;
                    }
                }
                if (!found) {
                    storeElementsToDelete.add(currentStoreElement);
                }
            }

            // Apply changes
            deleteStoreElements(storeElementsToDelete);
        }
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# FeaturedItem querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Save a {@link FeaturedItem} into the database
     * @param featuredItemsList FeaturedItems to save
     */
    private void saveFeaturedItems(@Nullable List<FeaturedItem> featuredItemsList) {
        if(featuredItemsList != null && !featuredItemsList.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getFeaturedItemDao().createOrUpdate(featuredItemsList);
            }
        }
    }
}
