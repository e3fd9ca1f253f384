/*
 * Application subclass that prepares the app-wide state before any screen runs. attachBaseContext
 * installs MultiDex first; onCreate then sets the kiosk, connection and reader SDK statics,
 * initialises Fresco, builds and starts the shared issues and library services, and finally sets
 * up push handling. The services and push manager live in static fields, so fragments such as
 * IssuesFragment reach the same instances through the static getters rather than building their
 * own. The order matters: the SDK settings are written before the services are constructed.
 */
package ch.nzz.nzzgeschichte;

import android.content.Context;
import android.support.multidex.MultiDex;

import ch.nzz.nzzgeschichte.issue.service.IssuesService;
import ch.nzz.nzzgeschichte.library.service.IssuesLibraryService;
import ch.nzz.nzzgeschichte.settings.KioskPushManager;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;

public class RootApplication extends GDApplication {

    public static final String LAUNCH_FROM_NOTIF = "launchFromNotif";

    public static final String MARKET_GOOGLE = "google";
    public static final String READER_ID = "id";
    public static final String READER_PATH = "path";
    public static final String READER_TITLE_ID = "titleId";

    public static final String CURRENT_TITLE_ID = "com.nzz.geschichte";

    /**
     * These are null until onCreate assigns them, so the getters below must not be called before
     * the application has been created.
     */
    protected static KioskPushManager sKioskPushManager;
    protected static IssuesService sIssuesService;
    protected static IssuesLibraryService sIssuesLibraryService;

    public static KioskPushManager getKioskPushManager() {
        return sKioskPushManager;
    }

    public static IssuesService getIssuesService() {
        return sIssuesService;
    }

    public static IssuesLibraryService getIssuesLibraryService() {
        return sIssuesLibraryService;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so that the static SDK settings below are in place before the services are
        // constructed.
        initializeRalvavanSdk();

        Fresco.initialize(getApplicationContext());

        // Each service is built with the application as its context and started at once. The
        // instance is shared, and IssuesFragment later sets its title id and listeners on this
        // same object.
        sIssuesService = new IssuesService(this);
        sIssuesService.onStart();

        sIssuesLibraryService = new IssuesLibraryService(this);
        sIssuesLibraryService.onStart();

        initializeKioskPushService();
    }

    /**
     * Initialize Ralvavan SDK (Kiosk SDK, Connection kit SDK and ZaveReader SDK)
     */
    protected void initializeRalvavanSdk() {
        ConnectionHelper.CERTIFICATE_DEFAULT_LOCATION = "certificat.aveapp";
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        ConnectionGlobals.MARKET_TYPE_ID = "2";

        KioskKitController.LOG_ENABLE = true;
        ConnectionHelper.LOG_ENABLE = true;

        KioskKitController.initHandler();
        KioskKitController.MULTI_PART_ACCESS = true;
        KioskKitController.UPDATED_ONLY_TITLES = true;

        KioskKitController.DONT_REQUEST_USER_SUBSCRIPTIONS = true;

        // getExternalCacheDir returns null when external storage is unavailable. In that case a
        // fixed path is used. Either way the value ends in a separator, for example "<external
        // cache>/images/" or "/mnt/sdcard/images/".
        if (getExternalCacheDir() != null) {
            ImageLoader.CACHE_SDCARD_DIR_PATH = getExternalCacheDir().getAbsolutePath() + File.separator + "images" + File.separator;
        } else {
            ImageLoader.CACHE_SDCARD_DIR_PATH = File.separator + "mnt" + File.separator + "sdcard" + File.separator + "images" + File.separator;
        }

        // Registers the rule that maps a kiosk issue id to the file path its download is written
        // to. Here that path comes from KioskConstants.buildIssueFilePath.
        ZaveDownloadManager.getInstance(this).setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder() {

            @Override
            public String buildPathFromId(Context context, String kioskId) {
                return KioskConstants.buildIssueFilePath(context, kioskId);
            }
        });
    }

    protected void initializeKioskPushService() {
        sKioskPushManager = new KioskPushManager();
        sKioskPushManager.initPushController(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs in attachBaseContext so that classes in secondary dex files can be
        // loaded before onCreate executes.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
