package com.ralvavan.dp.connection;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnStoreModelInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.TitleQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The kiosk kit's access to the content server.
 */
public class ConnectionHelper {

    /**
     * Name of the asset that holds the application id and the server's address.
     */
    public static String CERTIFICATE_DEFAULT_LOCATION = "certificat.aveapp";

    public static boolean LOG_ENABLE = false;

    public enum AccountConnectionType {
        AvePublishingType
    }

    public static synchronized ConnectionHelper getInstance(Context context) { return null; }
    public static void initHandler() { }

    public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener listener) { }
    public void setOnConnectionEstablishedListener(ConnectionListener listener) { }
    public void setDemoListener(DemoListener listener) { }
    public ConnectionErrorFactory getErrorFactory() { return null; }
    public boolean isInitialized() { return false; }
    public boolean hasSessionOpen() { return false; }
    public void connect(ConnectionListener listener) { }
    public void closeSession() { }

    public UserData getUserData() { return null; }
    public void saveUser(String email, String password, AccountConnectionType type) { }
    public void resetUserData() { }
    public boolean isLinked() { return false; }
    public boolean isTester() { return false; }
    public String getLinkedLogin() { return null; }
    public String getMD5LinkedLogin() { return null; }
    public String getLinkedPassword() { return null; }
    public AccountConnectionType getLinkedAccountConnectionType() { return null; }
    public EducationData getEducationData() { return null; }
    public AnnotationData getAnnotationData() { return null; }

    public void linkDeviceWithUser(String user, String password, AccountConnectionType type, ConnectionListener listener) { }
    public void unlinkDeviceWithUser(String user, String password, AccountConnectionType type, ConnectionListener listener) { }
    public void lookupUser(String user, AccountConnectionType type, ConnectionListener listener) { }
    public void createAccountWithUser(String user, String password, AccountConnectionType type, Map<String, Object> metadatas, boolean checkMailFormat, ConnectionListener listener) { }
    public void getAccountMetadatas(AccountMetadatasListener listener) { }

    public void getAllTitles(AllTitlesListener listener) { }
    public void getIssuesWithSimpleQuery(List<TitleQuery> queries, Map<String, Object> issueFields, AllIssuesWithSimpleQueryListener listener) { }
    public void getPurchasedIssues(int limit, int offset, Map<String, Object> issueFields, OnIssuesInfoRetrievedListener listener) { }
    public void getIssueAndSource(String issueId, String user, String password, AccountConnectionType type, Map<String, Object> issueFields, IssueAndSourceListener listener) { }
    public void getIssueAndSourceForTitle(String titleId, String user, AccountConnectionType type, String password, Map<String, Object> issueFields, IssueAndSourceListener listener) { }
    public void getLatestIssueForTitle(String titleId, Date date, IssueAvailability availability, AllIssuesListener listener) { }
    public void getIssuesForTitle(String titleId, Date fromDate, IssueAvailability availability, Map<String, Object> issueFields, AllIssuesPaginatedListener listener, int limit, int offset) { }
    public void getIssuesById(List<String> issueIds, Map<String, Object> issueFields, IssuesByIdListener listener) { }
    public void searchIssuesWithTerm(String term, Map<String, Object> issueFields, SearchIssuesListener listener) { }

    public void getUserLibrary(int limit, int offset, Map<String, Object> issueFields, DisplayInLibraryIssuesListener listener) { }
    public void addIssuesToUserLibrary(List<String> issueIds, DisplayInLibraryIssuesListener listener) { }
    public void removeIssuesFromUserLibrary(List<String> issueIds, DisplayInLibraryIssuesListener listener) { }
    public void resetPurchases(ResetPurchasesListener listener) { }
    public void addIssueToCurrentAccount(String issueId, String receiptJson, String signature, String apiVersion, boolean sandbox, OnIssueAddedListener listener) { }
    public void addSelectedIssueToCurrentAccount(String issueId, Map<String, Object> issueFields, OnIssueAddedListener listener) { }
    public void addSubscriptionToCurrentAccount(String productId, String titleId, String receiptJson, String signature, String apiVersion, boolean sandbox, OnSubscriptionAddedListener listener) { }
    public void restoreTransaction(String receiptJson, String signature, String payload, String apiVersion, boolean sandbox, OnTransactionRestoredListener listener) { }
    public void useVouncherCode(String code, String[] issueIds, VoucherListener listener) { }
    public void getUserSubscriptionsForTitle(String titleId, ConnectionListener listener) { }
    public void getApplicationUserSubscriptions(OnApplicationUserSubscriptionsFinishedListener listener) { }

    public void getSourceForIssue(String issueId, String kind, HashMap<String, Object> alternativeMedia, SourceIssueListener listener) { }
    public void getSourceFromZaveId(String issueId, String sourceId, SourceListener listener) { }
    public String getImageUrlForIssue(IssueImageType type, String issueId) { return null; }
    public String getImageUrlForIssue(IssueImageType type, String issueId, Point size) { return null; }
    public String getImageUrl(String imageId) { return null; }
    public String getImageUrl(String imageId, Point size) { return null; }
    public String getImageUrlForTitle(String titleId) { return null; }
    public String getImageUrlForTitle(String titleId, Point size) { return null; }

    public void subscribeToNotifications(String registrationId, List<String> titleIds, OnNotificationSubscribedListener listener) { }
    public void updateNotificationsChannels(List<String> channels, OnNotificationSubscribedListener listener) { }
    public void unsubscribeToNotifications(OnNotificationUnsubscribedListener listener) { }
    public void updateNotificationsLocation(Location location, OnNotificationUpdateListener listener) { }

    public void getFeaturedItems(String key, String locale, FeaturedItemInfoListener listener) { }
    public void getFeaturedItemsWithKey(String key, String locale, OnConnectionHelperFeaturedItemsListener listener) { }
    public void getStoreModel(String key, String locale, OnStoreModelInfoRetrievedListener listener) { }
    public void getAllCategories(AllCategoriesListener listener) { }
    public void getCategoryById(String categoryId, CategoryByIdListener listener) { }
    public void getItemsForCategoryWithId(String categoryId, Map<String, Object> issueFields, int offset, int limit, boolean getCategories, IssueAvailability availability, ItemsForCategoryListener listener) { }
}
