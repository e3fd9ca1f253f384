/*
 * Splash screen that waits for two separate signals from the kiosk library, initialization
 * finished and titles updated, and opens StoreActivity as soon as both have arrived, in either
 * order. onStart registers for title updates and, on a background thread, installs itself as the
 * initialization listener before starting the controller. onStop reverses both registrations, so
 * callbacks are expected only between onStart and onStop. A NoConnectionError during
 * initialization opens the store without waiting for the other signal.
 */
package ch.nzz.nzzgeschichte.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nzz.nzzgeschichte.R;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedListener;

public class CustomSplashScreenActivity extends AppCompatActivity implements KioskKitInitializedListener, KioskKitTitlesListener{
    /**
     * Neither flag is cleared in onStop, so values from an earlier start carry over;
     * _isDataUpdated only ever becomes true, while _isInitialized takes whatever the callback
     * reports.
     */
    private boolean _isDataUpdated = false;
    private boolean _isInitialized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onStart() {
        super.onStart();

        KioskKitController.getInstance(this).addKioskKitTitlesListener(this);

        // The listener is installed before the controller's onStart call, and both calls run
        // together in the same background task.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
        {
			@Override
			protected Void doInBackground(Void... params) {
				KioskKitInitializedController.getInstance(CustomSplashScreenActivity.this).setKioskKitInitializedListener(
                        CustomSplashScreenActivity.this);
				KioskKitInitializedController.getInstance(CustomSplashScreenActivity.this).onStart();
				return null;
			}
        };
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
        {
			@Override
			protected Void doInBackground(Void... params) {
				KioskKitInitializedController.getInstance(CustomSplashScreenActivity.this).onResume();
				return null;
			}
        };
        task.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        KioskKitInitializedController.getInstance(this).onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        KioskKitInitializedController.getInstance(this).onStop();
        // Clearing the listener after the controller's onStop mirrors the setup in onStart.
        KioskKitInitializedController.getInstance(this).setKioskKitInitializedListener(null);

        KioskKitController.getInstance(this).removeKioskKitTitlesListener(this);
    }

    @Override
    public void onKioskKitInitialized(boolean isInitialised) {
        _isInitialized = isInitialised;

        // Whichever callback arrives last triggers the launch; for example, if titles arrive first
        // and set _isDataUpdated, then initialization reporting true launches the store here.
        if (_isInitialized && _isDataUpdated)
            launchMainActivity();
    }

    private void launchMainActivity() {
        Intent mainActivity = new Intent(CustomSplashScreenActivity.this, StoreActivity.class);
        startActivity(mainActivity);
    }

    @Override
    public void onErrorKioskKitInitializedHappened(ConnectionError connectionError) {
        // Any other error type leaves the splash screen waiting.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoConnectionError)
            launchMainActivity();
    }

    @Override
    public void onUpdateSucceed() {

    }

    @Override
    public void onTitlesUpdated(KioskKitController kioskKitController) {
        _isDataUpdated = true;

        if (_isDataUpdated && _isInitialized)
            launchMainActivity();
    }
}
