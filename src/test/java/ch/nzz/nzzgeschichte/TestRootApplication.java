package ch.nzz.nzzgeschichte;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;

import java.lang.reflect.Field;

/**
 * The application Robolectric starts instead of RootApplication (its Test&lt;name&gt; convention).
 * Fresco's SoLoader needs a native library folder, which Robolectric's host leaves null; and the
 * kit's singletons of an earlier test's application are dropped, as a new process would start
 * without them.
 */
public class TestRootApplication extends RootApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
        try {
            for (Class<?> singleton : new Class<?>[] {KioskKitController.class, CoverManager.class}) {
                Field instance = singleton.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
