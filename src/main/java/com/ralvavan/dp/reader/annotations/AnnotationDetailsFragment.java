/*
 * Edits one note, or creates a new note when none is set. The manager, page, metadata and note
 * setters must all be called before the view is created: the note decides the fields' content, and
 * the manager is used at pause and from the menu. Saving happens in onPause, so it runs whenever
 * the fragment leaves the screen, not only on back. The cancel flag, set by onCancelRequested or
 * by delete, suppresses every later save.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

/**
 * A note's title and text, to edit; without a note, a new one for the current page. What is typed
 * is kept when the fragment leaves (back), unless cancel was asked first. Its menu cancels, and
 * deletes a note that exists.
 */
public class AnnotationDetailsFragment extends Fragment {

    protected AnnotationsManager _manager;
    protected String _currentPage;
    protected String _metadata;
    protected IAnnotation _annotation;
    protected EditText _titleView;
    protected EditText _noteView;
    /**
     * Nothing in this class clears it. Once set, every later pause skips saving.
     */
    protected boolean _cancelled;

    public static AnnotationDetailsFragment newInstance() {
        return new AnnotationDetailsFragment();
    }

    public void setAnnotationsManager(AnnotationsManager manager) {
        _manager = manager;
    }

    /**
     * The page a new note goes to (its running index).
     */
    public void setCurrentPage(String page) {
        _currentPage = page;
    }

    /**
     * The marked text a new note is about, if any.
     */
    public void setMetadata(String metadata) {
        _metadata = metadata;
    }

    /**
     * @param annotation the note to edit; null: a new one
     */
    public void setAnnotation(IAnnotation annotation) {
        _annotation = annotation;
    }

    public void onCancelRequested() {
        _cancelled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This adds the delete item and lets onOptionsItemSelected receive it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        _titleView = new EditText(getActivity());
        _titleView.setHint(R.string.afdpreader_note_title);
        _titleView.setSingleLine();
        _noteView = new EditText(getActivity());
        _noteView.setHint(R.string.afdpreader_note_text);
        // Only an existing note fills the fields. A new note starts empty, with only the hints
        // showing.
        if (_annotation != null) {
            _titleView.setText(_annotation.getTitle());
            _noteView.setText(_annotation.getNote());
        }
        layout.addView(_titleView);
        layout.addView(_noteView);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!_cancelled) {
            String title = _titleView.getText().toString();
            String note = _noteView.getText().toString();
            // An existing note is written back even when both fields were cleared. It is never
            // turned into a deletion here.
            if (_annotation != null) {
                _manager.editNote(_annotation, title, note);
            } else if (!title.isEmpty() || !note.isEmpty()) {
                // The created note is kept, so a second pause edits it instead of adding a
                // duplicate.
                _annotation = _manager.addNote(_currentPage, _metadata, title, note);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.afdpreader_note_details, menu);
        // The menu is built when options are created. Delete appears only for a note that existed
        // by then.
        menu.findItem(R.id.action_delete).setVisible(_annotation != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            _manager.delete(_annotation);
            // The flag is set before leaving, so the onPause caused by going back does not write
            // to the note just deleted.
            _cancelled = true;
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
