package com.ralvavan.dp.kioskwidgets.subscriptions;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SubscriptionController class.<br/>
 * <p/>
 * Controller for the subscription behaviour.
 */
public class SubscriptionController extends KioskController implements SubscriptionActionEventListener, KioskKitPurchaseListener, KioskKitSubscriptionsListener {

    /**
     * Declared for logging but not read in this class.
     */
    private static final String LOG_TAG = "SubscriptionController";

    protected CopyOnWriteArrayList<SubscriptionListener> _subscriptionsListeners;

    protected UserData _userData = null;
    protected Context _context;
    protected KioskKitController _kkControl;

    protected List<Product> _allSubscriptions;
    protected List<Product> _userSubscriptionList;
    public static boolean NEED_REFRESH_USER_SUBSCRIPTION = false;

    /**
     * Constructor.
     * @param context
     */
    public SubscriptionController(Context context) {
        // The superclass is built first, and the _kkController used below comes from it.
        // _kkControl is fetched separately here.
        super(context);

        _context = context;
        _kkControl = KioskKitController.getInstance(_context);
        // Registers for kit subscription updates at construction. onStart registers again and
        // onStop unregisters.
        _kkController.addKioskKitSubscriptionsListener(this);

        _allSubscriptions = new ArrayList<Product>();
        _userSubscriptionList = new ArrayList<Product>();

        _subscriptionsListeners = new CopyOnWriteArrayList<SubscriptionListener>();
    }

    public void initialize(Context ctx) {
        _context = ctx;
    }

    /**
     * Refresh products and items to match with the KioskKit Controller.
     */
    public void refreshProducts() {

        // Builds fresh user data on every refresh, using whatever context initialize last set.
        _userData = new UserData(_context);

        AsyncTask<Void, Void, Void> getProductsTask = new AsyncTask<Void, Void, Void>() {
            private List<Product> _subscriptions;

            @Override
            protected Void doInBackground(Void... params) {
                List<Title> titles = _kkControl.getTitles();
                // Returns an empty list unless NEED_REFRESH_USER_SUBSCRIPTION is set.
                _userSubscriptionList = requestApplicationUserSubscriptions();
                // Fills a new list, handed over on the main thread, so a list returned earlier by
                // getAllSubscriptions is not changed while the main thread reads it.
                _subscriptions = new ArrayList<Product>();

                for (Title currentTitle : titles) {
                    List<Product> subscriptionFamilies = new ArrayList<Product>();
                    List<Product> allProducts = currentTitle.getProducts();
                    for (Product p : allProducts) {
                        // A product is kept only if it is a subscription with a non-empty SKU. It
                        // also needs a non-empty price, unless the kit reports a tester, who sees
                        // unpriced products too.
                        if (p.getKind() == ConnectionGlobals.ProductKind.Subscription
                                && !TextUtils.isEmpty(p.getSku())
                                && (_kkControl.isTester() || !TextUtils.isEmpty(p.getPrice()))) {
                            subscriptionFamilies.add(p);
                        }
                    }
                    _subscriptions.addAll(subscriptionFamilies);
                }
                // Sorts by Product's natural ordering, so Product must implement Comparable.
                Collections.sort(_subscriptions);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                _allSubscriptions = _subscriptions;

                for (SubscriptionListener listener : _subscriptionsListeners) {
                    listener.onSubscriptionsUpdated(_allSubscriptions);
                }
            }
        };
        getProductsTask.execute(null, null, null);
    }

    /**
     * Registers the subscriptions listener and refreshes available products.
     */
    @Override
    public void onStart() {
        _kkController.addKioskKitSubscriptionsListener(this);

        refreshProducts();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        _kkController.removekioskKitSubscriptionsListener(this);
    }

    /**
     * Add a listener to subscription.
     * @param subscriptionsListener The listener to add to the list of subscription.
     */
    public void addSubscriptionsListeners(SubscriptionListener subscriptionsListener) {
        // Skips duplicates so a listener is not notified twice. The copy-on-write list lets
        // listeners add or remove themselves while being notified.
        if (!_subscriptionsListeners.contains(subscriptionsListener)) {
            _subscriptionsListeners.add(subscriptionsListener);
        }
    }

    /**
     * Remove a listener from subscription.
     * @param subscriptionsListeners the listener to delete from the list of subscription.
     */
    public void removeSubscriptionsListeners(SubscriptionListener subscriptionsListeners) {
        _subscriptionsListeners.remove(subscriptionsListeners);
    }

    /**
     * Get the subscriptions of the user in the product layer.
     * @return A list of the user's subscribed products, empty unless a refresh is requested.
     */
    public List<Product> requestApplicationUserSubscriptions() {
        List<Product> requestSubscriptions = null;
        if (NEED_REFRESH_USER_SUBSCRIPTION) {
            _kkController.requestApplicationUserSubscriptions();
            requestSubscriptions = _kkController.getAllSubscribedProducts();
        } else {
            requestSubscriptions = new ArrayList<Product>();
        }
        return requestSubscriptions;
    }

    /**
     * Get the subscription of the user in the product layer.
     * @return A list of the user's family of products.
     */
    public List<Product> getUserSubscriptions() {
        return _userSubscriptionList;
    }

    /**
     * Get all subscription in the product layer.
     * @return A list of all available subscription.
     */
    @NonNull
    public List<Product> getAllSubscriptions() {
        return _allSubscriptions;
    }

    /**
     * Check if the user is subscribed.
     * @return True if the user is subscribed, false otherwise.
     */
    public boolean isSubscribed() {
        return _kkController.isSubscribed();
    }

    /**
     * Check if the subscription tab on the bottom navigation bar must be activated. It's activated if any subscription product has a limited interval.
     * @return True if the tab must be activated, otherwise false.
     */
    public boolean isNavigationSubscriptionTabEnabled() {
        return isSettingsSubscriptionEnabled();
    }

    /**
     * Check if the subscription settings must be activated. They're activated if any subscription product has a limited interval.
     * @return True if the settings must be activated, otherwise false.
     */
    public boolean isSettingsSubscriptionEnabled() {
        boolean settingActivate = false;
        for (Product product : _allSubscriptions) {
            if (ConnectionGlobals.ProductKind.Subscription.equals(product.getKind())
                    && product.getSubscriptionInterval() != null
                    && !"unlimited".equals(product.getSubscriptionInterval())) {
                settingActivate = true;
                break;
            }
        }

        return settingActivate;
    }

    /**
     * Buy a subscription.
     * @param product the product to buy.
     */
    public void subscribeForProduct(Product product) {
        _kkControl.subscribeForProduct(product, this);
    }

    /**
     * Buy a subscription.
     * @param product the product to buy.
     * @param titleID the associated titleId.
     */
    public void subscribeForProduct(Product product, String titleID) {
        _kkControl.subscribeForProduct(product, titleID, this);
    }

    @Override
    public void onPurchaseCompleted(String requestId, String productId) {
        // Updates the user list before notifying, so listeners that call getUserSubscriptions see
        // the completed purchase.
        _userSubscriptionList = _kkController.getAllSubscribedProducts();
        for (SubscriptionListener listner : _subscriptionsListeners) {
            listner.onSubscriptionSuccess(requestId, productId);
        }
    }

    @Override
    public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
        // Already bought with no message shown goes to onSubscriptionAlreadyBought. Other errors
        // with no message shown go to onSubscriptionsCanceled. A user cancel, or any error whose
        // message was already shown, goes to onSubscriptionFailed.
        if (error.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError && !errorMessageAlreadyShown) {
            for (SubscriptionListener listner : _subscriptionsListeners) {
                listner.onSubscriptionAlreadyBought(requestId);
            }
        } else if (error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError && !errorMessageAlreadyShown) {
            for (SubscriptionListener listner : _subscriptionsListeners) {
                listner.onSubscriptionsCanceled(requestId);
            }
        } else {
            for (SubscriptionListener listner : _subscriptionsListeners) {
                listner.onSubscriptionFailed(requestId, error);
            }
        }
    }

    @Override
    public void onSubscriptionsUpdated() {

        AsyncTask<Void, Void, Void> getProductsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                _userSubscriptionList = _kkController.getAllSubscribedProducts();
                _allSubscriptions = _kkController.getSubscriptions();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                for (SubscriptionListener listener : _subscriptionsListeners) {
                    listener.onSubscriptionsUpdated(_allSubscriptions);
                }
            }
        };
        getProductsTask.execute(null, null, null);
    }

    @Override
    public void onSubscriptionSelected(Product subscription) {

    }
}
