/*
 * Shows one kiosk issue as a card whose cover, date, title and action buttons follow the state of
 * the bound IssueKiosk and its SourceKiosk. setupView inflates the issue layout and caches the
 * child views. It then takes the shared IssuesService and routes the buttons to onClick, which
 * hands each click to an inner IssueClickListener; that listener asks the service to read,
 * download, buy, cancel or delete. While bound and attached, the view observes its issue. Each
 * update re-runs setUIComponentsVisibility, which picks a visibility state from the acquired flag
 * and the download flags.
 */
package ch.nzz.nzzgeschichte.issue.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.RootApplication;
import ch.nzz.nzzgeschichte.issue.service.IssuesService;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.utils.observer.AFIObserver;
import com.facebook.drawee.view.SimpleDraweeView;

public class ItemIssueView extends FrameLayout implements View.OnClickListener, AFIObserver<IssueKiosk> {

    protected SimpleDraweeView _cover;
    protected TextView _date;
    protected Button _buy;
    protected Button _read;
    protected Button _download;
    protected ProgressBar _progressBar;
    protected Button _cancel;
    /**
     * The issue currently bound. It is null until setIssueKiosk or updateModel sets it, and the
     * attach and detach hooks skip observer calls while it is null.
     */
    protected IssueKiosk _issueKiosk;
    protected TextView _unavailableScreen;
    protected ImageButton _preview;
    protected Button _price;
    protected ImageButton _delete;
    /**
     * Shared service taken from RootApplication once in setupView; it performs every read,
     * download, buy, cancel and delete action.
     */
    protected IssuesService _controller;
    /**
     * Built once in setClickListeners; onClick forwards the clicks it handles to this listener.
     */
    protected IssueClickListener _issueClickListener;
    /**
     * Second read button. Only setDownloadingState turns it on, when the source reports readable,
     * and the other states hide it.
     */
    protected Button _read_part;
    protected TextView _title;

    public SimpleDraweeView getCover() {
        return _cover;
    }

    public TextView getTitle() {
        return _title;
    }

    public TextView getDate() {
        return _date;
    }

    public TextView getPrice() {
        return _price;
    }

    /**
     * Unregisters from the previous issue before registering with the new one, so a reused view
     * gets updates only from the issue it shows. It then draws the new state at once. The argument
     * is used without a null check.
     */
    public void setIssueKiosk(IssueKiosk issueKiosk) {
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(this);
        }
        _issueKiosk = issueKiosk;
        _issueKiosk.addObserver(this);
        setUIComponentsVisibility();
    }

    public ItemIssueView(Context context) {
        super(context);
        setupView();
    }

    public ItemIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public ItemIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView();

    }

    /**
     * Order matters: buildUI must fill the view fields before setClickListeners attaches listeners
     * to them.
     */
    private void setupView() {

        LayoutInflater inflater = (LayoutInflater) this
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the issue layout becomes a child of this FrameLayout and the
        // returned view is this view, so the lookups in buildUI search the inflated tree.
        View v = inflater.inflate(R.layout.issue, this, true);

        buildUI(v);
        _controller = RootApplication.getIssuesService();

        setClickListeners(v);
    }

    /**
     * Observes the issue again when a list attaches the view anew without binding it again, and
     * draws what changed while it was detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_issueKiosk != null) {
            _issueKiosk.addObserver(this);
            updateModel(_issueKiosk);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the observer on detach keeps the issue from updating a view that is off screen;
        // onAttachedToWindow registers it again.
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(this);
        }
    }

    private void setClickListeners(View v) {

        _issueClickListener = new IssueClickListener() {

            @Override
            public void onReadClick(View v) {
                // Without a source for the issue the click does nothing. getContext() is cast to
                // Activity, so the view must be created with an Activity context.
                SourceKiosk sourceKiosk = Utils.getSourceKiosk(getContext(), _issueKiosk);

                if (sourceKiosk != null) {
                    _controller.read((Activity) getContext(), _issueKiosk, sourceKiosk.getId(), null);
                }
            }

            @Override
            public void onDownloadClick(View v) {
                // When offline, only an alert with an OK button appears and no download starts.
                if (!Utils.isNetworkAvailable(getContext())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setMessage(R.string.no_network__please_try_again);
                    alert.setNegativeButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                }
                            });

                    alert.show();
                } else {
                    SourceKiosk sourceKiosk = Utils.getSourceKiosk(getContext(), _issueKiosk);

                    if (sourceKiosk != null) {
                        _controller.download(getContext(), _issueKiosk, sourceKiosk.getId());
                    }
                }

            }

            @Override
            public void onBuyClick(View v) {
                // Buy goes straight to the service, with no network check and no terms dialog,
                // unlike onPriceClick.
                _controller.buy((Activity) getContext(), _issueKiosk);
            }

            @Override
            public void onCancelClick(View v) {
                SourceKiosk sourceKiosk = Utils.getSourceKiosk(getContext(), _issueKiosk);

                if (sourceKiosk != null) {
                    // The cancel request is sent only when a source exists. The buttons then
                    // change through the observer update, not here.
                    _controller.cancelDownload(getContext(), _issueKiosk, sourceKiosk.getId());
                }
            }

            @Override
            public void onPriceClick(View v) {
                if (!Utils.isNetworkAvailable(getContext())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setMessage(R.string.no_network__please_try_again);
                    alert.setNegativeButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                }
                            });

                    alert.show();
                } else {

                    // The boolean setting under "Nzz" defaults to false, so on the first price
                    // click isFirstBuyIssue is true and the dialog appears. After the user agrees,
                    // the setting is true and later clicks go straight to buy.
                    Boolean isFirstBuyIssue = !Utils.getSettingsBoolean(getContext(), "Nzz", false);
                    if (isFirstBuyIssue) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        WebView wv = new WebView(getContext());
                        wv.loadUrl("file:///android_asset/AGBAcceptanceAndroid.html");
                        // Returning true after loading the URL in the same WebView keeps followed
                        // links inside the dialog instead of handing them to another app.
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);

                                return true;
                            }
                        });
                        alert.setView(wv);
                        alert.setPositiveButton(R.string.aggreeAlertDialog,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        // The flag is stored before the buy call, so the dialog is
                                        // skipped on later price clicks whatever the purchase
                                        // outcome.
                                        Utils.setSettingsBoolean(getContext(), "Nzz", true);

                                        dialog.dismiss();

                                        _controller.buy((Activity) getContext(), _issueKiosk);
                                    }
                                });
                        // Declining leaves the setting false and starts no purchase, so the dialog
                        // appears again on the next price click.
                        alert.setNegativeButton(R.string.notAggreeAlertDialog,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                });

                        alert.show();
                    } else {
                        _controller.buy((Activity) getContext(), _issueKiosk);
                    }
                }
            }

            @Override
            public void onDeleteClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Diese Ausgabe löshen");
                alert.setMessage("Möchten Sie diese Ausgabe löschen? Sie können sie später erneut herunterladen.");
                alert.setPositiveButton(R.string.yesAlertDialog,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                                // The service call runs only after the user confirms with the
                                // positive button; the negative button just closes the dialog.
                                _controller.deleteZaves(_issueKiosk);
                            }
                        });
                alert.setNegativeButton(R.string.noAlertDialog,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                            }
                        });

                alert.show();
            }

            @Override
            public void onCoverClick(View v) {
                // A cover tap behaves exactly like the preview button.
                this.onPreviewClick(v);
            }

            @Override
            public void onPreviewClick(View v) {
                SourceKiosk sourceKiosk = Utils.getSourceKiosk(getContext(), _issueKiosk);

                if (sourceKiosk == null) {
                    return;
                }

                // A downloaded source opens in the reader. Otherwise the preview starts a download
                // of the same source, after the same offline check as onDownloadClick.
                if (sourceKiosk.isDownloaded()) {
                    this.onReadClick(v);
                } else {
                    if (!Utils.isNetworkAvailable(getContext())) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setMessage(R.string.no_network__please_try_again);
                        alert.setNegativeButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                    }
                                });

                        alert.show();
                    } else {
                        _controller.download(getContext(), _issueKiosk, sourceKiosk.getId());
                    }
                }
            }
        };

        // Each view, including read_part, routes to this class's onClick, which picks the handler
        // by view id.
        _buy.setOnClickListener(this);
        _read.setOnClickListener(this);
        _download.setOnClickListener(this);
        _cancel.setOnClickListener(this);
        _price.setOnClickListener(this);
        _delete.setOnClickListener(this);
        _cover.setOnClickListener(this);
        _preview.setOnClickListener(this);

        _read_part.setOnClickListener(this);
    }

    private void buildUI(View v) {
        _cover = (SimpleDraweeView) v.findViewById(R.id.issue_cover);
        _date = (TextView) v.findViewById(R.id.issue_date);
        _buy = (Button) v.findViewById(R.id.buy);
        _read = (Button) v.findViewById(R.id.read);
        _download = (Button) v.findViewById(R.id.download);
        _progressBar = (ProgressBar) v.findViewById(R.id.download_progress_bar);
        _cancel = (Button) v.findViewById(R.id.cancel);
        _unavailableScreen = (TextView) v.findViewById(R.id.unavailable_issue_screen);
        _preview = (ImageButton) v.findViewById(R.id.preview);
        _price = (Button) v.findViewById(R.id.price);
        _delete = (ImageButton) v.findViewById(R.id.delete);
        _read_part = (Button) v.findViewById(R.id.read_part);
        _title = (TextView) v.findViewById(R.id.issue_title);
    }

    /**
     * read_part goes to the same handler as read.
     */
    @Override
    public void onClick(View v) {
        // A view id with no matching branch is ignored.
        if (v.getId() == R.id.read) {
            _issueClickListener.onReadClick(v);
        } else if (v.getId() == R.id.download) {
            _issueClickListener.onDownloadClick(v);
        } else if (v.getId() == R.id.buy) {
            _issueClickListener.onBuyClick(v);
        } else if (v.getId() == R.id.cancel) {
            _issueClickListener.onCancelClick(v);
        } else if (v.getId() == R.id.price) {
            _issueClickListener.onPriceClick(v);
        } else if (v.getId() == R.id.delete) {
            _issueClickListener.onDeleteClick(v);
        } else if (v.getId() == R.id.issue_cover) {
            _issueClickListener.onCoverClick(v);
        } else if (v.getId() == R.id.preview) {
            _issueClickListener.onPreviewClick(v);
        } else if (v.getId() == R.id.read_part) {
            _issueClickListener.onReadClick(v);
        }
    }

    /**
     * Click listener interface to delegate the onClick managing from the ItemIssueView
     */
    public interface IssueClickListener {

        void onReadClick(View v);

        void onDownloadClick(View v);

        void onBuyClick(View v);

        void onCancelClick(View v);

        void onPriceClick(View v);

        void onDeleteClick(View v);

        void onCoverClick(View v);

        void onPreviewClick(View v);

    }

    /**
     * Replaces the stored issue with the one passed in and copies the source's overall download
     * progress to the bar only while it downloads. It then picks the visible state again. For
     * example, a progress of 40 sets the bar to 40, and the downloading state then shows cancel
     * and the bar.
     */
    @Override
    public void updateModel(IssueKiosk issueKiosk) {
        _issueKiosk = issueKiosk;
        SourceKiosk sourceKiosk = Utils.getSourceKiosk(getContext(), issueKiosk);

        if (sourceKiosk != null && sourceKiosk.isDownloading()) {
            int progression = sourceKiosk.getGlobalDownloadProgress();
            _progressBar.setProgress(progression);
        }
        setUIComponentsVisibility();
    }

    private void setUIComponentsVisibility() {
        // The source lookup decides availability: null means the issue has no usable source, and
        // only the unavailable screen is changed.
        SourceKiosk sourceKiosk = Utils.getSourceKiosk(getContext(), _issueKiosk);
        if (sourceKiosk != null) {
            _unavailableScreen.setVisibility(View.GONE);
            if (_issueKiosk.isAcquired()) { // Issue is acquired according to IssueKiosk object.
                // isDownloading is tested before isDownloaded, so a source that reports both still
                // gets the downloading state, with read and delete added by setDownloadingState.
                if (sourceKiosk.isDownloading()) {

                    setDownloadingState(sourceKiosk);

                } else if (sourceKiosk.isDownloaded()) {

                    setReadableState();

                } else if (sourceKiosk.isDownloadCancelling()) {

                    // A cancel in progress offers download again once the bar is hidden and reset.
                    setDownloadingCancelledState();

                } else {

                    // Acquired, not downloading, not downloaded and not cancelling: only the
                    // download button remains.
                    setAcquiredState();
                }
            } else { // Issue is not acquired according to IssueKiosk object.
                if (sourceKiosk.isDownloading()) {

                    setDownloadingState(sourceKiosk);

                } else if (sourceKiosk.isDownloaded()) {

                    // A downloaded source of an issue that is not acquired still offers the price,
                    // and its preview uses the downloaded icon.
                    setNotAcquiredState(sourceKiosk);

                } else if (sourceKiosk.isDownloadCancelling()) {

                    setDownloadingCancelledState();

                } else {

                    setNotAcquiredState(sourceKiosk);
                }
            }

        } else {
            // The other buttons keep whatever visibility the last state gave them.
            _unavailableScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The read and delete buttons follow isDownloaded, so a source that is downloading and already
     * downloaded keeps them. Download, preview and price are hidden while cancel and the bar show.
     */
    private void setDownloadingState(SourceKiosk sourceKiosk) {
        if (sourceKiosk.isDownloaded()) {
            _read.setVisibility(View.VISIBLE);
            _delete.setVisibility(View.VISIBLE);
        } else {
            _read.setVisibility(View.GONE);
            _delete.setVisibility(View.GONE);
        }

        // Only this state turns read_part on, and only for a readable source. It is not turned off
        // here.
        if(sourceKiosk.isReadable()){
            _read_part.setVisibility(View.VISIBLE);
        }

        _download.setVisibility(View.GONE);
        _preview.setVisibility(View.GONE);
        _price.setVisibility(View.GONE);

        _cancel.setVisibility(View.VISIBLE);
        _progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shown for an acquired issue with nothing on the device: every action is hidden except
     * download.
     */
    private void setAcquiredState() {
        _cancel.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        _read.setVisibility(View.GONE);
        _price.setVisibility(View.GONE);
        _preview.setVisibility(View.GONE);
        _read_part.setVisibility(View.GONE);
        _delete.setVisibility(View.GONE);

        _download.setVisibility(View.VISIBLE);
    }

    private void setDownloadingCancelledState() {
        _cancel.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        // Resetting the progress means a later download starts the bar from zero instead of the
        // cancelled value.
        _progressBar.setProgress(0);
        _read.setVisibility(View.GONE);
        _read_part.setVisibility(View.GONE);

        _download.setVisibility(View.VISIBLE);
    }

    /**
     * A downloaded, acquired issue offers only read and delete.
     */
    private void setReadableState() {
        _cancel.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        _download.setVisibility(View.GONE);
        _preview.setVisibility(View.GONE);
        _price.setVisibility(View.GONE);
        _read_part.setVisibility(View.GONE);

        _read.setVisibility(View.VISIBLE);
        _delete.setVisibility(View.VISIBLE);
    }


    /**
     * Used for any issue that is not acquired and whose source is not downloading or cancelling.
     * The price and preview buttons are shown, and the rest are hidden.
     */
    private void setNotAcquiredState(SourceKiosk sourceKiosk) {
        _read.setVisibility(View.GONE);
        _cancel.setVisibility(View.GONE);
        _progressBar.setVisibility(View.GONE);
        _download.setVisibility(View.GONE);
        _delete.setVisibility(View.GONE);
        _read_part.setVisibility(View.GONE);

        _price.setVisibility(View.VISIBLE);

        // The preview icon tells a downloaded source apart, since a preview tap then opens the
        // reader instead of downloading.
        if (sourceKiosk.isDownloaded()) {
            _preview.setImageResource(R.drawable.ic_preview_dl);
        } else {
            _preview.setImageResource(R.drawable.ic_preview);
        }
        _preview.setVisibility(View.VISIBLE);
    }
}
