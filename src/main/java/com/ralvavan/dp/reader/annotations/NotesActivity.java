/*
 * Hosts the notes list and the note details as fragments swapped in one container, inside a window
 * that dims what lies behind it. Its inputs arrive as an Object array from ActivityExtraReference,
 * read before super.onCreate, and decide whether it opens on the list (LISTING_NOTES) or straight
 * on the details (CREATE_NOTE). Choosing a note in the list or the create action opens the details
 * on the back stack; back pops to the list in listing mode and otherwise closes the activity.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

public class NotesActivity extends AppCompatActivity implements AnnotationsFragment.OnFragmentInteractionListener {

    /**
     * Value of _mode for opening straight on the details; also the default when no extras were
     * read, since _mode is then 0.
     */
    public static final int					CREATE_NOTE				= 0;
    public static final int					LISTING_NOTES			= 1;

    protected AnnotationsManager			_manager;
    protected String						_currentPageReference;
    protected int							_mode;
    protected AnnotationDetailsFragment		_detailsFragment;
    private String _metadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Dim the background
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Available size is the display less 20 dp; e.g. with 20 dp as 40 px and 550 dp as 1100
        // px, a 1000 px tall display gives windowHeight 960, and since 1100 >= 960 the height
        // becomes MATCH_PARENT.
        int windowWidth = size.x - Pixels.convertDipsToPixels(this, 20);
        int windowHeight = size.y - Pixels.convertDipsToPixels(this, 20);

        int windowFixedWidth = Pixels.convertDipsToPixels(this, 480);
        int windowFixedHeight = Pixels.convertDipsToPixels(this, 550);
        // Keep the window itself fully opaque
        params.alpha = 1.0f;
        // How hard the background should be dimmed: 1 is fully, 0 is not.
        params.dimAmount = 0.5f;
        // Phones always fill the display; larger devices get the fixed 480x550 dp size only when
        // it fits inside the available size.
        params.height = windowFixedHeight >= windowHeight || DeviceUtils.isPhone(this) ? WindowManager.LayoutParams.MATCH_PARENT : windowFixedHeight;
        params.width = windowFixedWidth >= windowWidth || DeviceUtils.isPhone(this) ? WindowManager.LayoutParams.MATCH_PARENT : windowFixedWidth;

        IAnnotation annotation = null;

        Object[] keepExtras = ActivityExtraReference.getInstance().getExtras(NotesActivity.class);
        // Extras are used only when exactly five are present, in the order manager, page
        // reference, mode, annotation, metadata; otherwise the fields stay null or 0 and the
        // details open with a null annotation.
        if (keepExtras != null && keepExtras.length == 5) {
            _manager = (AnnotationsManager) keepExtras[0];
            _currentPageReference = (String) keepExtras[1];
            _mode = (Integer) keepExtras[2];
            annotation = (IAnnotation) keepExtras[3];
            _metadata = (String)keepExtras[4];
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.afdpreader_activity_notes);
        // Fragments are only added on first creation; after a recreation the fragment manager
        // restores whichever was showing.
        if (savedInstanceState == null) {

            AnnotationsFragment listFragment = AnnotationsFragment.newInstance();
            listFragment.setAnnotationsManager(_manager);
            listFragment.setCurrentPage(_currentPageReference);
            // Kept over a recreation: the fragment manager restores it without the manager.
            listFragment.setRetainInstance(true);

            // The list is added without a back stack entry, so backing out of it finishes the
            // activity.
            if (_mode == LISTING_NOTES) {
                getFragmentManager().beginTransaction().replace(R.id.annotations_fragment_container, listFragment).commit();
            } else {
                showDetailsView(annotation);
            }
        } else if (getFragmentManager().findFragmentById(R.id.annotations_fragment_container) instanceof AnnotationDetailsFragment) {
            // The details shown before the recreation, which the fragment manager restored.
            _detailsFragment = (AnnotationDetailsFragment) getFragmentManager().findFragmentById(R.id.annotations_fragment_container);
        }

        getSupportActionBar().setIcon(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setTitle(getResources().getString(R.string.afdpreader_reader));
    }

    @Override
    public void onFragmentInteraction(IAnnotation annot) {
        showDetailsView(annot);
    }

    /**
     * Builds a new details fragment on every call with the same page, metadata and manager; the
     * create action passes null as the annotation.
     */
    private void showDetailsView(IAnnotation annot) {

        _detailsFragment = AnnotationDetailsFragment.newInstance();
        _detailsFragment.setCurrentPage(_currentPageReference);
        _detailsFragment.setMetadata(_metadata);
        _detailsFragment.setAnnotationsManager(_manager);
        _detailsFragment.setAnnotation(annot);
        _detailsFragment.setRetainInstance(true);

        getSupportActionBar().setTitle(getResources().getString(R.string.afdpreader_list_of_notes));

        // Added to the back stack with slide animations, so back returns to whatever the container
        // showed before.
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit,
                        R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit).addToBackStack(null)
                .replace(R.id.annotations_fragment_container, _detailsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Routes the up arrow through onBackPressed, so it hides the keyboard, resets the title
        // and pops or finishes in the same way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        } else if (item.getItemId() == R.id.action_create) {

            showDetailsView(null);

        } else if (item.getItemId() == R.id.action_cancel) {

            // Cancel is in the details' menu only: _detailsFragment is the one showDetailsView made,
            // or the one restored with the activity.
            _detailsFragment.onCancelRequested();
            // Cancel closes the whole activity, even when the details were opened from the list.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {

        hideKeyboard();
        // The title is reset before popping, since popping back to the list goes through this
        // method.
        getSupportActionBar().setTitle(getResources().getString(R.string.afdpreader_reader));

        // Only listing mode pops the back stack; in create mode back finishes the activity even
        // though the details entry is still on the stack.
        if (getFragmentManager().getBackStackEntryCount() > 0 && _mode == LISTING_NOTES) {
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }


}
