/*
 * Hosts LibraryFragment full-screen in the content view, and adds it only on a fresh start.
 */
package ch.nzz.nzzgeschichte.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nzz.nzzgeschichte.library.LibraryFragment;

/**
 * Shows the purchased issues (LibraryFragment).
 */
public class LibraryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LibraryFragment()).commit();
        }
    }
}
