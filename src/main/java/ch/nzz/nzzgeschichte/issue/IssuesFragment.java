/*
 * Screen that shows the issues of the current title in a two-column grid. When its view is
 * created, it points the shared IssuesService at RootApplication.CURRENT_TITLE_ID and registers
 * itself both as the issues listener and as the dialog listener. The service then calls
 * onIssuesUpdated, which copies the received issues into the fragment's own list and hands that
 * list to the adapter only when it looks changed. Listeners are removed in onDestroyView, matching
 * the registration made in onCreateView.
 */
package ch.nzz.nzzgeschichte.issue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.RootApplication;
import ch.nzz.nzzgeschichte.issue.service.IssuesService;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class IssuesFragment extends Fragment implements IssueController.IssueControllerListener, KioskDialogListener {

    protected RecyclerView _issuesRecycler;
    protected IssuesAdapter _issuesAdapter;
    protected List<IssueKiosk> _data;

    protected List<IssueKiosk> _search = new ArrayList<>();

    protected IssuesService _issuesService;

    public IssuesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_issues, container, false);
        setupIssuesController();
        _data = new ArrayList<>();
        setupRecyclerView(rootView);
        return rootView;
    }

    private void setupIssuesController() {
        _issuesService = RootApplication.getIssuesService();
        // The title id must be set before initialize, because the service's issue request reads
        // it.
        _issuesService.setCurrentTitleId(RootApplication.CURRENT_TITLE_ID);
        _issuesService.initialize(getActivity(), this, this);
    }

    private void setupRecyclerView(View rootView) {

        _issuesRecycler = (RecyclerView) rootView.findViewById(R.id.issues_recycler_view);

        // A span count of 2 matches the cover width that the adapter computes.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        _issuesRecycler.setLayoutManager(gridLayoutManager);
        _issuesAdapter = new IssuesAdapter(getActivity());

        _issuesRecycler.setAdapter(_issuesAdapter);
    }

    @Override
    public void onIssuesUpdated(List<IssueKiosk> listIssueKiosks) {

        // An update that arrives during a bind is dropped, not queued, so only a later callback
        // can refresh the grid.
        if (!_issuesAdapter.onBind) {
            // On the first update, whatever arrives is copied, even an empty list.
            if (_data.isEmpty()) {
                _data.clear();
                _data.addAll(listIssueKiosks);
                _issuesAdapter.setData(_data);
            } else {
//            check ob data behalten wird
                if (!listIssueKiosks.isEmpty()) {
                    // The data is replaced only when the count differs or the first element is a
                    // different object, compared by reference. For example, 10 shown and 12
                    // received triggers a replacement, while 10 received whose first item is the
                    // same instance keeps the old list.
                    if (listIssueKiosks.size() != _data.size() || listIssueKiosks.get(0) != _data.get(0)) {
                        _data.clear();
                        _data.addAll(listIssueKiosks);
                        _issuesAdapter.setData(_data);
                    }
                }
            }
        }
    }

    @Override
    public void onIssuesErrorOccurred(ConnectionError connectionError) {

    }

    @Override
    public void onLockUserInterface(boolean lock) {
        Log.d("LogDB", "onLockUserInterface");
    }

    @Override
    public void showInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        // The message is shown as a yes/no question, and the listener receives the user's answer.
        DialogUtils.showSimpleQuestionDial(getActivity(), iconResId, title, message, getString(R.string.yes), getString(R.string.no), listener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listeners stops the shared service from calling back into this fragment
        // after its views are gone.
        _issuesService.removeListeners(this);
    }
}
