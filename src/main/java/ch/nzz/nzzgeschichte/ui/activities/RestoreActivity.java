/*
 * Hosts RestoreFragment in the content view and adds an always-visible menu action that forwards
 * to the fragment's redeem popup. The action relies on that fragment being the one held in
 * android.R.id.content.
 */
package ch.nzz.nzzgeschichte.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ch.nzz.nzzgeschichte.R;

import ch.nzz.nzzgeschichte.restore.RestoreFragment;

/**
 * Restores or resets the purchases (RestoreFragment); its menu redeems a voucher.
 */
public class RestoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RestoreFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem redeem = menu.add(R.string.afdpkw_redeem_voucher);
        redeem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The fragment is looked up at click time, so a recreated fragment is still found.
        redeem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((RestoreFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).showRedeemPopup();
                return true;
            }
        });
        // Returning true makes the menu visible.
        return true;
    }
}
