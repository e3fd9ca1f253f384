/*
 * Shows the user's purchased issues in a two-column grid and keeps them in step with the shared
 * library service. onCreateView builds an empty list and the recycler with its adapter. It then
 * takes the service from RootApplication and registers this fragment with it, both as issue
 * listener and as dialog host. onStart registers again and onStop removes the fragment, so service
 * callbacks reach it only between the two. Each callback either replaces the list and hands it to
 * the adapter, or leaves the current display unchanged.
 */
package ch.nzz.nzzgeschichte.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.RootApplication;
import ch.nzz.nzzgeschichte.issue.IssuesAdapter;
import ch.nzz.nzzgeschichte.library.service.IssuesLibraryService;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment display purchased issues.
 */
public class LibraryFragment extends Fragment implements IssueController.IssueControllerListener, KioskDialogListener {

    /**
     * Controller to manage issues.
     */
    protected IssuesLibraryService _issuesLibraryService;

    /**
     * Recycler view.
     */
    protected RecyclerView _issuesRecycler;
    /**
     * List of data (for recycler view).
     */
    protected List<IssueKiosk> _data;
    /**
     * Adapter used for display data by recycler view.
     */
    protected IssuesAdapter _issuesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Dynamic getting its layout properties from the specified XML resource
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);

        // Created before the service is set up, so onIssuesUpdated always has a list to compare
        // against.
        _data = new ArrayList<>();

        setupRecyclerView(rootView);

        setupIssuesController();

        return rootView;
    }

    /**
     * Setup issues controller.
     */
    private void setupIssuesController() {
        _issuesLibraryService = RootApplication.getIssuesLibraryService();

        // The fragment is passed twice: once as the IssueControllerListener that receives issue
        // updates, and once as the KioskDialogListener that must show dialogs.
        _issuesLibraryService.initialize(getActivity(), this, this);
    }

    /**
     * Setup the recycler view.
     */
    private void setupRecyclerView(View rootView) {
        _issuesRecycler = (RecyclerView) rootView.findViewById(R.id.library_issues_recycler_view);

        // Two issues per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        _issuesRecycler.setLayoutManager(layoutManager);

        _issuesAdapter = new IssuesAdapter(getActivity());
        _issuesRecycler.setAdapter(_issuesAdapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIssuesUpdated(List<IssueKiosk> issues) {

        // Issues update
        if (_data.isEmpty() || !(issues.isEmpty()) && (issues.size() != _data.size() || issues.get(0) != _data.get(0))) {
            // Reached when nothing is shown yet, or when a non-empty list differs in size or in
            // the identity of its first element (compared with !=, not equals). Example: 3 shown
            // and 3 received with the same first object are skipped. An empty list received while
            // issues are shown is ignored, but an empty list is accepted when nothing is shown.
            _data.clear();
            _data.addAll(issues);

            // The adapter is refreshed only when the list was replaced.
            _issuesAdapter.setData(_data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLockUserInterface(boolean lock) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIssuesErrorOccurred(ConnectionError connectionError) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        // The caller's listener receives the user's yes or no answer.
        DialogUtils.showSimpleQuestionDial(getActivity(), iconResId, title, message, getString(R.string.yes), getString(R.string.no), listener);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Listens again after onStop, and asks for the issues that changed meanwhile.
        _issuesLibraryService.initialize(getActivity(), this, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with initialize in onStart, so a stopped fragment gets no callbacks.
        _issuesLibraryService.removeListeners(this);
    }
}
