/*
 * Lists every note and marked text through the manager. setAnnotationsManager must run before the
 * fragment resumes, since onResume reads the manager. A tap casts the hosting activity to
 * OnFragmentInteractionListener. An activity that does not implement it makes the tap throw
 * ClassCastException.
 */
package com.ralvavan.dp.reader.annotations;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.adapter.AFGenAdapter;

/**
 * The list of the notes (and marked texts) of the issue, each with its page; a tap hands the note
 * to the activity, which must implement OnFragmentInteractionListener. Its menu creates a note.
 */
public class AnnotationsFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(IAnnotation annotation);
    }

    protected AnnotationsManager _manager;
    protected String _currentPage;
    protected ListView _listView;

    public static AnnotationsFragment newInstance() {
        return new AnnotationsFragment();
    }

    public void setAnnotationsManager(AnnotationsManager manager) {
        _manager = manager;
    }

    /**
     * The page shown in the reader (its running index).
     */
    public void setCurrentPage(String page) {
        _currentPage = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This adds the list's menu. No item handler is defined in this class.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _listView = new ListView(getActivity());
        // The tapped row's item comes from the adapter set in onResume, so it is always an
        // IAnnotation.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction((IAnnotation) parent.getItemAtPosition(position));
            }
        });
        return _listView;
    }

    /**
     * The list is read again each time it shows, after a note was edited.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on every resume instead of updating the old one. Notes added,
        // edited or deleted in the details fragment therefore show when the list returns.
        // AnnotationItemView draws each row.
        _listView.setAdapter(new AFGenAdapter<IAnnotation>(getActivity(), _manager.getAnnotationsAndNotes(), AnnotationItemView.class));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.afdpreader_notes_list, menu);
    }
}
