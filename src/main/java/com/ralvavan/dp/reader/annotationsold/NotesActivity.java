/*
 * Lists the annotations and notes of an AnnotationsManager in a dimmed 300 by 300 dip window with
 * an action bar, and counts multi-row selections in a contextual action bar. The manager is not
 * passed in the Intent. onCreate reads it from ActivityExtraReference under the NotesActivity
 * class key, so it must be stored there before the activity is launched. The selection handling is
 * the same as in ListDialogFragment.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;

public class NotesActivity extends Activity {
    private ListView _listView;
    /**
     * Set once in onCreate from ActivityExtraReference.
     */
    private AnnotationsManager _annotationsManager;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate a menu resource providing context menu items
        inflater.inflate(R.menu.multi_selection_contextual_menu, menu);
        return true;


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why they come first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_CONTEXT_MENU);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // The key is the activity class itself, which matches whatever the launcher stored for it.
        _annotationsManager = (AnnotationsManager) ActivityExtraReference.getInstance().getExtra(NotesActivity.class);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = Pixels.convertDipsToPixels(this, 300);
        params.width = Pixels.convertDipsToPixels(this, 300);
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;

        getActionBar().show();
        // getAttributes returns the window's params, and the edited values apply only once they
        // are set back here.
        getWindow().setAttributes(params);
        setTitle("Notes");
        // Inflating with a null parent drops the root's XML layout params, so setContentView gives
        // the view default full-size params.
        View v = getLayoutInflater().inflate(R.layout.afdpreader_gen_list_view, null);
        setContentView(v);

        _listView = (ListView) v.findViewById(R.id.gen_recycler_view);

        // Each IAnnotation from the manager becomes a row rendered through AnnotationItemView.
        _listView.setAdapter(new AFGenAdapter<IAnnotation>(this,_annotationsManager.getAnnotationsAndNotes(), AnnotationItemView.class));
        _listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Holds the number of checked rows and feeds the action mode title. It is reset when a
            // new mode is created.
            private int nr = 0;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                nr = 0;
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.multi_selection_contextual_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu needs no update.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Delete resets the count and finishes the action mode. The click is reported as
                // not handled.
                if (item.getItemId() == R.id.item_delete) {
                    nr = 0;
                    mode.finish(); // Action picked, so close the CAB
                    return false;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

                // Each check adds one and each uncheck subtracts one. Two checks and one uncheck
                // give "1 selected".
                if (checked)
                    nr++;
                else
                    nr--;
                mode.setTitle(nr + " selected");

            }

        });

    }

}
