/*
 * RecyclerView adapter that binds a list of IssueKiosk items to ItemIssueView cells. Each cell
 * shows either a "free" label or the price, the formatted publication date, and a cover sized for
 * a two-column grid. While binding runs, the public onBind flag is true, and IssuesFragment reads
 * it to skip replacing the data mid-bind. setData swaps the list and redraws every item.
 */
package ch.nzz.nzzgeschichte.issue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.issue.view.ItemIssueView;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.ArrayList;
import java.util.List;

public class IssuesAdapter extends RecyclerView.Adapter<IssuesAdapter.IssueViewHolder> {

    protected Context _context;
    protected List<IssueKiosk> _data;
    /**
     * True only while onBindViewHolder is running. IssuesFragment checks it before it touches the
     * data.
     */
    public boolean onBind;

    public IssuesAdapter(Context context) {
        _context = context;
        _data = new ArrayList<>();
    }

    public List<IssueKiosk> getData() {
        return _data;
    }

    /**
     * Keeps the passed list itself, not a copy. IssuesFragment passes its own _data, so the
     * adapter and the fragment share one list.
     */
    public void setData(List<IssueKiosk> data) {
        _data = data;
        notifyDataSetChanged();
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The cast requires the root of item_issue to be an ItemIssueView. Any other root type
        // throws a ClassCastException here.
        ItemIssueView itemIssueView = (ItemIssueView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_issue, parent, false);
        return new IssueViewHolder(itemIssueView);
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, final int position) {
        onBind = true;
        IssueKiosk issue = _data.get(position);
        holder.setIssue(issue);

        // Free issues show the string resource instead of the price text.
        if (issue.isFree()) {
            holder._itemIssueView.getPrice().setText(R.string.free);
        } else {
            holder._itemIssueView.getPrice().setText(issue.getPrice());
        }

        holder._itemIssueView.getDate().setText(Utils.dateFormat(issue.getPublicationDate()));

        // The width is computed for a span of 2, matching the two-column GridLayoutManager set up
        // in IssuesFragment.
        int maxWidth = Utils.getMaxWidthForSpan(_context, 2);
        Utils.loadCover(_context, issue, maxWidth, holder._itemIssueView.getCover());

        onBind = false;
    }

    @Override
    public int getItemCount() {
        return _data.size();
    }

    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        protected ItemIssueView _itemIssueView;

        public void setIssue(IssueKiosk issueKiosk) {
            _itemIssueView.setIssueKiosk(issueKiosk);
        }

        public IssueViewHolder(ItemIssueView itemIssueView) {
            super(itemIssueView);
            _itemIssueView = itemIssueView;
        }
    }
}
