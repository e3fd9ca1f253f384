/*
 * Shows a list in a 300 by 400 dip popup dialog that dims what lies behind it, with multi-row
 * selection and a contextual action bar that counts the checked rows. The caller must hand over
 * the adapter through setAdapter before the fragment creates its view, because onCreateView passes
 * _adapter to the ListView only once. onCreate picks the untitled style, onCreateDialog sizes and
 * flags the window, and onCreateView inflates the list and attaches the selection listener.
 */
package com.ralvavan.dp.reader.annotationsold;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.Pixels;

public class ListDialogFragment extends DialogFragment {
    protected ListView _listView;
    protected ListAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title area, and the popup theme comes from
        // resources.
        setStyle(STYLE_NO_TITLE, R.style.PopupTheme);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getResources().getDisplayMetrics();
        Dialog d = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before content is added, and DialogFragment adds its
        // view only after this method returns.
        d.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        d.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);

        // Passing the flag as both value and mask sets that bit and leaves the other window flags
        // untouched.
        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        // The height of 400 and width of 300 are given in dips, and Pixels converts them to pixels
        // for this display.
        params.height = Pixels.convertDipsToPixels(d.getContext(), 400);
        params.width = Pixels.convertDipsToPixels(d.getContext(), 300);
        params.alpha = 1.0f;
        // A dim amount of 0.5 darkens the content behind halfway, and it only applies because
        // FLAG_DIM_BEHIND is set above.
        params.dimAmount = 0.5f;

        // The edited params are written back, because changes to them take effect only through
        // setAttributes.
        d.getWindow().setAttributes(params);
        d.setTitle("Notes");

        return d;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.afdpreader_gen_list_view,container, false);
        _listView = (ListView) v.findViewById(R.id.gen_recycler_view);
        // This is null if setAdapter was not called before this point.
        _listView.setAdapter(_adapter);


        // These callbacks only arrive when the list's choice mode is CHOICE_MODE_MULTIPLE_MODAL.
        _listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Counts the rows checked in the current action mode. It is reset when a mode starts
            // and on delete.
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
                // Returning false tells the framework that the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Delete clears the counter and closes the action bar. Returning false reports the
                // click as not handled.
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

                // For example, checking two rows and then unchecking one leaves nr at 1, and the
                // title reads "1 selected".
                if (checked)
                    nr++;
                else
                    nr--;
                mode.setTitle(nr + " selected");

            }

        });

        return v;
    }
    /**
     * Returns null until onCreateView has run.
     */
    public ListView getListView() {
        return _listView;
    }

    /**
     * This only takes effect if it is called before onCreateView.
     */
    public void setAdapter(ListAdapter adapter) {
        _adapter = adapter;
    }
}
