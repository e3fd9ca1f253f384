/*
 * Glasspane feature bar whose initView builds everything on its first call. It creates the
 * AnnotationsManager from the activity's intent extras, adds the quick action buttons over the
 * activity's content, and wires the AnnotationView to an AnnotationBarImpl. It then registers
 * itself for bookmark and delete requests. refresh rebuilds the panel's lists from the manager,
 * filtered by the lowercase search text that AnnotationBarImpl sets. show, setFeatureState and
 * onFadeOut open and close the view, and it is refreshed whenever it opens.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.OnShowBookmarkRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations panel (AnnotationView): the issue's bookmarks and its notes, each with its page,
 * opened by a request to show the bookmarks (the menu bar's button); a tap on one goes to its page,
 * a pull synchronises them. With its switch on, quick action buttons over the page bookmark the
 * page shown and open the notes (NotesActivity). The annotations are kept by an AnnotationsManager
 * in the issue's folder, synchronised through the reader's annotation connection model.
 */
public class AnnotationBar extends Glasspane.GlasspaneBar implements OnShowBookmarkRequest, BookmarkItemView.OnAnnotationOperationRequest {

    /**
     * Feature identifier passed to the GlasspaneBar constructor.
     */
    public static final int FEATURE_ANNOTATIONS = 6;

    /**
     * Operations handed to the AnnotationView through setAnnotationImpl.
     */
    public interface AnnotationBarImplementation {
        void displayQuickActionButtons(boolean display);

        /**
         * Runs on a background thread.
         */
        void synchronize() throws Exception;

        void search(String text);

        boolean isQuickActionButtonsActivated();

        void process(IAnnotation annotation);
    }

    /**
     * An inner class, so it reads and changes the enclosing bar's manager, view, buttons and
     * search text.
     */
    public class AnnotationBarImpl implements AnnotationBarImplementation {

        @Override
        public void displayQuickActionButtons(boolean display) {
            _quickActionButtons.setVisibility(display ? View.VISIBLE : View.GONE);
        }

        @Override
        public void synchronize() throws Exception {
            _manager.synchronize();
            // refresh touches the list views, so after the background synchronisation it is posted
            // to run through the view.
            _view.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }

        @Override
        public void search(String text) {
            // Kept lowercase because found compares it with the lowercased text of each
            // annotation.
            _searchedText = text.toLowerCase();
            refresh();
        }

        @Override
        public boolean isQuickActionButtonsActivated() {
            return _quickActionButtons.getVisibility() == View.VISIBLE;
        }

        /**
         * Goes to the annotation's page; the bars hide.
         */
        @Override
        public void process(IAnnotation annotation) {
            _readerView.goToLocation(_manager.getLocation(annotation), true);
            getGlasspane().toggleVisibility();
        }
    }

    protected Context _context;
    protected ReaderView _readerView;
    protected AnnotationsManager _manager;
    protected AnnotationView _view;
    protected LinearLayout _quickActionButtons;
    /**
     * An empty search text matches every annotation, since any string contains the empty string,
     * so the lists start unfiltered.
     */
    protected String _searchedText = "";

    public AnnotationBar(@NonNull Glasspane glasspane) {
        super(glasspane, FEATURE_ANNOTATIONS, Glasspane.GROUP_DEFAULT);
    }

    @Override
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
        // Only the first call builds anything. Later calls return the same view and ignore their
        // arguments.
        if (_view == null) {
            _context = context;
            _readerView = readerView;
            // The context must be the reader Activity: its intent supplies the document path and
            // the annotation connection model, and it hosts the buttons.
            Intent intent = ((Activity) context).getIntent();
            _manager = new AnnotationsManager(context, doc, intent.getStringExtra(IReaderFactory.READER_EXTRA_DOC_PATH), issueID,
                    (AnnotationData) intent.getSerializableExtra(IReaderFactory.READER_EXTRA_OPTION_ANNOTATION_CONNECTION_MODEL));

            // Over the pages, under the glasspane.
            _quickActionButtons = new LinearLayout(context);
            _quickActionButtons.setOrientation(LinearLayout.VERTICAL);
            _quickActionButtons.setVisibility(View.GONE);
            addQuickActionButton(R.string.afdpreader_annotations_add_bookmark, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bookmarks the page shown, then rebuilds the lists so the new bookmark
                    // appears.
                    _manager.addBookmark(currentPage());
                    refresh();
                }
            });
            addQuickActionButton(R.string.afdpreader_annotations_notes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The manager and the page reach NotesActivity, with
                    // NotesActivity.LISTING_NOTES, through ActivityExtraReference rather than
                    // intent extras, and are set before the activity starts.
                    ActivityExtraReference.getInstance().setExtras(NotesActivity.class, _manager, currentPage(), NotesActivity.LISTING_NOTES, null, null);
                    _context.startActivity(new Intent(_context, NotesActivity.class));
                }
            });
            ((Activity) context).addContentView(_quickActionButtons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

            _view = new AnnotationView(context);
            _view.setAnnotationImpl(new AnnotationBarImpl());
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    GlasspaneLayout.LayoutParams.Position.CONTENT));
            refresh();

            // Registered only once, because the guard above limits this block to the first call.
            DispatchListenersManager.getInstance().addListener(OnShowBookmarkRequest.class, this);
            DispatchListenersManager.getInstance().addListener(BookmarkItemView.OnAnnotationOperationRequest.class, this);
        }
        return _view;
    }

    /**
     * Buttons stack vertically in the order they are added, so add bookmark sits above notes.
     */
    private void addQuickActionButton(int text, View.OnClickListener listener) {
        Button button = new Button(_context);
        button.setText(text);
        button.setOnClickListener(listener);
        _quickActionButtons.addView(button);
    }

    /**
     * @return the running index of the page shown
     */
    private String currentPage() {
        // Needs a page to be shown, since it reads the current container's page model.
        return _readerView.getCurrentLayoutContainer().getPageModel().getPageIndex();
    }

    /**
     * Lists the annotations that hold the text searched (in their page number, title, note or text).
     */
    protected void refresh() {
        // New adapters are built on every call, so each refresh rereads the manager's bookmarks
        // and its annotations and notes in full.
        _view._bookmarksListView.setAdapter(new AFGenAdapter<AnnotationItem>(_context, found(_manager.getBookmarks()), BookmarkItemView.class));
        _view._listView.setAdapter(new AFGenAdapter<IAnnotation>(_context, found(_manager.getAnnotationsAndNotes()), AnnotationItemView.class));
    }

    private <T extends IAnnotation> List<T> found(List<T> annotations) {
        List<T> found = new ArrayList<T>();
        for (T annotation : annotations) {
            // Every item must be an AnnotationItem, given the cast. Its page number, title, note
            // and text are joined with spaces and matched without regard to case, so a search for
            // "ch" finds a note titled "Chapter".
            String text = ((AnnotationItem) annotation).getPageNumber() + " " + annotation.getTitle() + " " + annotation.getNote() + " " + annotation.getText();
            if (text.toLowerCase().contains(_searchedText)) {
                found.add(annotation);
            }
        }
        return found;
    }

    @Override
    public View getView() {
        return _view;
    }

    /**
     * Opens the panel, the other features closed; closes it when open.
     */
    @Override
    public void show() {
        // The state is read before the other features are hidden, then the panel is set to the
        // opposite state with animation.
        boolean show = !getBarState();
        getGlasspane().hideAllFeatures();
        setFeatureState(show, true, null);
    }

    /**
     * A bookmark's delete button.
     */
    @Override
    public void onDeleteAnnotation(IAnnotation annotation) {
        // The lists are rebuilt only when the manager reports that the deletion succeeded.
        if (_manager.delete(annotation)) {
            refresh();
        }
    }

    @Override
    public void onFadeOut(boolean fadeStart) {
        // Any fade, starting or not, closes the panel through the one-argument setState.
        _view.setState(false);
    }

    @Override
    public void setFeatureState(boolean show, boolean animate, Object context) {
        // The lists are refreshed before the panel opens, so it shows current annotations. Closing
        // leaves them as they are.
        if (show) {
            refresh();
        }
        _view.setState(show, animate);
    }

    @Override
    public boolean getBarState() {
        // View.isShown is true only when the view is attached and it and all its ancestors are
        // visible, so a hidden glasspane also reads as closed.
        return _view.isShown();
    }
}
