package ch.nzz.nzzgeschichte.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nzz.nzzgeschichte.restore.RestoreFragment;

/**
 * Restores or resets the purchases (RestoreFragment).
 */
public class RestoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RestoreFragment()).commit();
        }
    }
}
