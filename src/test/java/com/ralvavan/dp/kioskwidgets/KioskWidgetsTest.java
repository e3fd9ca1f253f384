/*
 * Exercises the kiosk widget controllers for accounts, categories, featured items and
 * subscriptions as a client app would use them, under Robolectric against a fresh ContentServer
 * and BillingService. setUp points the connection at the server and clears the process-wide
 * singletons; callbacks are recorded through ListenerCalls. The account tests answer the
 * controllers' questions through real AlertDialogs found with ShadowAlertDialog. The other tests
 * check that server data reaches the kit's storage and comes back through the listeners.
 */
package com.ralvavan.dp.kioskwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.ListenerCalls;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.categories.CategoryController;
import com.ralvavan.dp.kioskwidgets.categories.CategoryControllerListener;
import com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemsController;
import com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemsController.FeaturedItemListener;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionListener;
import com.ralvavan.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import contentserver.ContentServer;
import storestandin.BillingService;

/**
 * The kiosk widgets offered to other apps, used as README.md shows, against the content server
 * stand-in and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KioskWidgetsTest {

    private static final String MAIL = "reader@example.org";

    private ContentServer _server;

    private KioskKitController _kit;

    private final ListenerCalls _calls = new ListenerCalls();

    @Before
    public void setUp() throws Exception {
        _server = new ContentServer(ContentServer.DEFAULT_DATA, 0);
        ConnectionHelper.SERVER_URL = _server.getUrl();
        // The kit and the featured items are process-wide: each test gets new ones.
        for (Class<?> type : new Class<?>[] {KioskKitController.class, FeaturedItemsController.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // At once, before a late callback of the last test makes the kit for its application.
        _kit = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The server URL and billing state are reset so the next test starts without them.
        ConnectionHelper.SERVER_URL = null;
        _server.stop();
        BillingService.reset();
    }

    private static ConnectionErrorType type(Object error) {
        return ((ConnectionError) error).getType();
    }

    /** An account controller of an activity that shows its questions as dialogs. */
    private AccountController accountController() {
        // setup brings the activity up to resumed and visible, so the dialogs shown below have a
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountController controller = new AccountController(activity);
        // The question callback shows a yes/no dialog using the app's yes and no strings and
        // passes the answer callback on, so clicking a button answers the controller.
        controller.initialize(_calls.listener(AccountControllerListener.class), (icon, title, message, answer) ->
                DialogUtils.showSimpleQuestionDial(activity, icon, title, message,
                        activity.getString(R.string.yes), activity.getString(R.string.no), answer));
        return controller;
    }

    /** Waits for the question with this title and answers it. */
    private static void answer(String title, int button) throws InterruptedException {
        // The test waits for any dialog to appear, then checks its title before clicking, so a
        // different question fails the test instead of being answered.
        ListenerCalls.await("never came", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /**
     * In this listener, argument 0 of onAccountLinked is the user and argument 1 is the error, an
     * order that differs from the kit's own listener. isAccountLinked must be true exactly when a
     * user is expected.
     */
    private void awaitLinked(AccountController controller, String user, ConnectionErrorType error) throws InterruptedException {
        Object[] linked = _calls.await("onAccountLinked");
        assertEquals(error, type(linked[1]));
        assertEquals(user, linked[0]);
        assertEquals(user != null, controller.isAccountLinked());
    }

    @Test
    public void linkOrCreateCreatesTheNewAccountWhenAnsweredYes() throws Exception {
        AccountController controller = accountController();

        // The account does not exist on the fresh server, so the controller asks the "Neues Konto"
        // question; answering yes creates the account and links it.
        controller.linkOrCreateAccount(MAIL, "secret", true);
        answer("Neues Konto", AlertDialog.BUTTON_POSITIVE);

        awaitLinked(controller, MAIL, ConnectionErrorType.NoError);
        assertEquals(MAIL, controller.getAccountName());
    }

    @Test
    public void linkOrCreateAnsweredNoLinksNothing() throws Exception {
        AccountController controller = accountController();

        controller.linkOrCreateAccount(MAIL, "secret", true);
        answer("Neues Konto", AlertDialog.BUTTON_NEGATIVE);

        // Answering no links nobody and reports UserCancelNoError rather than a failure.
        awaitLinked(controller, null, ConnectionErrorType.UserCancelNoError);
    }

    @Test
    public void linkTakesTheRightPasswordOnly() throws Exception {
        AccountController controller = accountController();
        // This path skips the question and links at once; the device is then unlinked so both link
        // attempts below start from an unlinked state.
        controller.createAccountWithNoPreviousDialog(MAIL, "secret", true);
        awaitLinked(controller, MAIL, ConnectionErrorType.NoError);
        controller.unlinkDeviceWithUser();
        assertEquals(ConnectionErrorType.NoError, type(_calls.await("onAccountUnlinked")[0]));

        controller.linkDeviceWithUser(MAIL, "wrong");
        awaitLinked(controller, null, ConnectionErrorType.BadLoginError);

        controller.linkDeviceWithUser(MAIL, "secret");
        awaitLinked(controller, MAIL, ConnectionErrorType.NoError);
    }

    @Test
    public void unlinkAsksThenUnlinks() throws Exception {
        AccountController controller = accountController();
        controller.createAccountWithNoPreviousDialog(MAIL, "secret", true);
        awaitLinked(controller, MAIL, ConnectionErrorType.NoError);

        // promptUnlink asks the "Konto" question first, and unlinks only after the yes answer.
        controller.promptUnlink();
        answer("Konto", AlertDialog.BUTTON_POSITIVE);

        assertEquals(ConnectionErrorType.NoError, type(_calls.await("onAccountUnlinked")[0]));
        assertFalse(controller.isAccountLinked());
    }

    @Test
    public void categoriesComeFromTheServer() throws Exception {
        CategoryController controller = new CategoryController(RuntimeEnvironment.getApplication());
        controller.addCategoryControllerListener(_calls.listener(CategoryControllerListener.class));

        controller.getCategoriesFromWS();

        List<Category> categories = (List<Category>) _calls.await("onCategoriesUpdated")[0];
        // The ids are sorted before comparing because the listener's order is not what is being
        // tested.
        assertEquals(Arrays.asList("antike", "epochen", "mittelalter", "reihen"),
                categories.stream().map(Category::getId).sorted().collect(Collectors.toList()));

        // Once its items came from the server, a category of categories lists its stored
        // subcategories.
        ListenerCalls.await("never stored", () -> _kit.getCategories().size() == 4);
        // Fetching the items of "epochen" stores its subcategories; the test waits for two of them
        // before asking the database.
        controller.getItemsForCategoryFromWS("epochen");
        _calls.await("onCategoriesUpdated");
        Category epochen = _kit.getCategoryWithId("epochen");
        ListenerCalls.await("never stored", () -> _kit.getSubcategoriesForCategory(epochen).size() == 2);
        controller.getItemsForCategoryFromDB("epochen");
        // This list comes from the database only, with no server request.
        categories = (List<Category>) _calls.await("onCategoriesUpdated")[0];
        assertEquals(Arrays.asList("antike", "mittelalter"),
                categories.stream().map(Category::getId).sorted().collect(Collectors.toList()));
    }

    @Test
    public void featuredItemsAskedAgainWithinTheDelayComeFromTheDatabase() throws Exception {
        FeaturedItemsController controller = FeaturedItemsController.getInstance();
        // The first call has no earlier fetch, so it goes to the server; the items come to the
        // listener passed in.
        controller.updateFeaturedItemsFromServer(RuntimeEnvironment.getApplication(), null, _calls.listener(FeaturedItemListener.class));
        assertEquals(2, ((List<FeaturedItem>) _calls.await("onFeaturedItemRetrieved")[0]).size());

        // The second call passes no listener, so a registered listener is needed to receive its
        // result.
        controller.addFeaturedItemControllerListener(_calls.listener(FeaturedItemListener.class));
        controller.updateFeaturedItemsFromServer(RuntimeEnvironment.getApplication(), null, null);

        assertEquals(2, ((List<FeaturedItem>) _calls.await("onFeaturedItemRetrieved")[0]).size());
        // The server's request log shows only one fetch of /api/featured, so the second answer
        // came from the database.
        assertEquals(1, _server.getRequests().stream().filter(path -> path.equals("/api/featured")).count());

        // The delay counts the time the device slept.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        controller.updateFeaturedItemsFromServer(RuntimeEnvironment.getApplication(), null, null);
        _calls.await("onFeaturedItemRetrieved");
        assertEquals(2, _server.getRequests().stream().filter(path -> path.equals("/api/featured")).count());
    }

    @Test
    public void subscriptionsAreListedAndTheirPurchaseEndsUnpaid() throws Exception {
        // The controller is created directly and not through a singleton, so setUp has nothing to
        // clear for it.
        SubscriptionController controller = new SubscriptionController(RuntimeEnvironment.getApplication());
        controller.addSubscriptionsListeners(_calls.listener(SubscriptionListener.class));
        // Started before the titles are stored: none yet.
        controller.onStart();
        // This first list is kept to check after the second onStart.
        List<Product> none = (List<Product>) _calls.await("onSubscriptionsUpdated")[0];
        _kit.addKioskKitTitlesListener(_calls.listener(KioskKitTitlesListener.class));
        _kit.requestAllTitles();
        _calls.await("onTitlesUpdated");
        // The store's prices follow the titles.
        ListenerCalls.await("never came", () -> _kit.getProductWithSku("ch.nzz.nzzgeschichte.abo.6m").getPrice() != null);

        controller.onStart();

        List<Product> subscriptions = (List<Product>) _calls.await("onSubscriptionsUpdated")[0];
        // The order is the controller's own; the list is not sorted here.
        assertEquals(Arrays.asList("com.nzz.geschichte.abo.1y", "com.nzz.geschichte.abo.6m"),
                subscriptions.stream().map(Product::getId).collect(Collectors.toList()));
        // The refresh's background thread filled a new list: the one the main thread was given stays.
        assertEquals(0, none.size());
        // The second product is bought through BillingService; this purchase ends in
        // onSubscriptionsCanceled, which is the unpaid outcome in the test's name.
        controller.subscribeForProduct(subscriptions.get(1));
        _calls.await("onSubscriptionsCanceled");
    }
}
