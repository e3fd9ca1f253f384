/*
 * Displays a fixed layout and nothing else; it keeps no state and has no logic beyond inflating
 * activity_imprint.
 */
package ch.nzz.nzzgeschichte.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nzz.nzzgeschichte.R;

/**
 * Shows the imprint.
 */
public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
    }
}
