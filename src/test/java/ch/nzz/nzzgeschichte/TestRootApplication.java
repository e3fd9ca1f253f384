/*
 * Prepares the process before RootApplication.onCreate runs. It points the native library folder
 * at the files directory, runs one PNG encode and decode on the main thread, and clears the static
 * sInstance fields of KioskKitController and CoverManager by reflection. Any failure stops
 * start-up with an IllegalStateException, rather than letting a test run on a half-prepared
 * application.
 */
package ch.nzz.nzzgeschichte;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The application Robolectric starts instead of RootApplication (its Test&lt;name&gt; convention).
 * Fresco's SoLoader needs a native library folder, which Robolectric's host leaves null; native
 * graphics are brought up on the main thread; and the kit's singletons of an earlier test's
 * application are dropped, as a new process would start without them.
 */
public class TestRootApplication extends RootApplication {

    @Override
    public void onCreate() {
        // This is set before super.onCreate, so the folder is in place when the application's own
        // start-up code runs.
        getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
        try {
            // Native graphics first used off the main thread (the reader's image file decodes) can abort the JVM.
            File png = new File(getCacheDir(), "native-graphics.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // A 1x1 bitmap is written and then read back once, which brings up the graphics
                // natives here on the main thread.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(png.getPath());
            for (Class<?> singleton : new Class<?>[] {KioskKitController.class, CoverManager.class}) {
                Field instance = singleton.getDeclaredField("sInstance");
                instance.setAccessible(true);
                // The first argument is null because the field is static, so the value is cleared
                // for the whole class.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        // Called last, so RootApplication starts with the singletons cleared and graphics already
        // prepared.
        super.onCreate();
    }
}
