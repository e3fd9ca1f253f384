/*
 * Builds a sliding panel with two lists, bookmarks in a grid and notes and annotations in a list,
 * switched by a group of toggle buttons that flip a ViewFlipper between them. Each user action is
 * handed to _impl: a pull on either list or on its empty view starts a background synchronize,
 * typing in the search field calls search, tapping a row calls process, and the switch sets
 * whether quick action buttons show. The two pull-to-refresh listeners share _taskRefreshing, so
 * only one sync runs at a time and its end stops all four spinners.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.widgets.SlidingView;

public class AnnotationView extends SlidingView {

    protected EditText _searchEditText;
    protected GridView _bookmarksListView;
    protected ListView _listView;
    protected ViewFlipper _viewFlipper;
    protected Switch _activateQuickActionButton;

    /**
     * Holds the running sync task, or null when none runs; both refresh listeners check it, so a
     * second pull while one runs starts nothing, and onPostExecute sets it back to null on the UI
     * thread.
     */
    protected AsyncTask<Object, Object, Object> _taskRefreshing;

    // Special Views For Sync
    protected SwipeRefreshLayout _swipeRefreshLayoutAnnotations;
    /**
     * Shown in place of the annotations list when it has no rows, so a pull to sync still works on
     * an empty list; it shares the annotations refresher.
     */
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutAnnotations;
    protected SwipeRefreshLayout _swipeRefreshLayoutBookmark;
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutBookmark;

    public AnnotationView(Context context) {
        super(context);
        // This constructor leaves _impl null, and the listeners set up in buildUI call _impl, so
        // setAnnotationImpl has to be called before the user touches the panel.
        buildUI(context);
    }

    protected AnnotationBar.AnnotationBarImplementation _impl;

    public AnnotationView(Context context, AnnotationBar.AnnotationBarImplementation impl) {
        super(context);
        _impl = impl;
        buildUI(context);
    }

    /**
     * Inflates the layout, wires each control to _impl and sets up the animations; each
     * findViewById below expects that id in the inflated layout, and every child of the toggle
     * group must be a ToggleButton or the cast fails.
     */
    protected void buildUI(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        _contentView = inflater.inflate(R.layout.afdpreader_layout_list_annotations_bookmarks, this, false);
        // ARGB 0xCC000000 is black at about 80% opacity (0xCC is 204 of 255), so the reader stays
        // faintly visible behind the panel.
        _contentView.setBackgroundColor(0xCC000000);
        setContentView(_contentView);

        // Start handle Toggle button
        RadioGroup radGroup = (RadioGroup) _contentView.findViewById(R.id.toggleGroup);

        // Set Listener on each radio Group
        for (int i = 0; i < radGroup.getChildCount(); i++) {
            // A ToggleButton toggles itself on click; onToggle runs after that, so it can undo a
            // click that would uncheck the selected button.
            ToggleButton tb = (ToggleButton) radGroup.getChildAt(i);
            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggle(v);
                }
            });
        }
        radGroup.setOnCheckedChangeListener(_toggleListener);
        // check goes through _toggleListener only, not the click listeners, so selecting the
        // bookmark toggle here flips nothing; this runs before _viewFlipper is assigned.
        radGroup.check(R.id.toggleBookmark);

        // Handle the button for the displaying of Quick action button in side the reader
        _activateQuickActionButton = (Switch) _contentView.findViewById(R.id.button_display_quick_action_button);
        _activateQuickActionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change of the switch is passed on; setAnnotationImpl also sets the switch
                // from _impl, which sends the value back here when the state changes.
                _impl.displayQuickActionButtons(isChecked);
            }
        });


        // Start preparing the different Views
        _bookmarksListView = (GridView) _contentView.findViewById(R.id.list_bookmarks);
        _listView = (ListView) _contentView.findViewById(R.id.list_notes_annotations);

        SwipeRefreshLayout.OnRefreshListener bookmarkRefresher = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only starts a sync when none is running; a pull while one runs leaves this
                // spinner on until the running task's onPostExecute turns it off.
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            // Any exception from synchronize is dropped, so onPostExecute still
                            // runs and the spinners stop whatever the result.
                            try {
                                _impl.synchronize();
                            } catch (Exception e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            _swipeRefreshLayoutBookmark.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmark.setRefreshing(false);
                            // A pull on the other list while this sync ran started none: its spinners stop too.
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            _taskRefreshing = null;
                        }
                    };
                    // execute runs doInBackground off the UI thread and onPostExecute back on it,
                    // so the spinner and _taskRefreshing updates happen on the UI thread.
                    _taskRefreshing.execute();
                }
            }
        };
        _swipeRefreshLayoutBookmark = (SwipeRefreshLayout) _contentView.findViewById(R.id.swipe_container_bookmark);
        _swipeRefreshLayoutBookmark.setOnRefreshListener(bookmarkRefresher);

        _swipeRefreshLayoutBookmark.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        _swipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(R.id.swipe_container_annotations);
        _swipeRefreshLayoutAnnotations.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        SwipeRefreshLayout.OnRefreshListener annotationsRefresher = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same guard as the bookmark refresher: both read and write _taskRefreshing, so a
                // pull on either list while a sync runs starts no second one.
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                _impl.synchronize();
                            } catch (Exception e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            // Stops all four spinners, as a pull on the bookmark side during this
                            // sync started no task of its own.
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            _swipeRefreshLayoutBookmark.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmark.setRefreshing(false);
                            _taskRefreshing = null;

                        }
                    };
                    _taskRefreshing.execute();
                }

            }
        };
        _swipeRefreshLayoutAnnotations.setOnRefreshListener(annotationsRefresher);

        // Start the animation of the "bookmark view"
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        // Each child of the grid and frame plays the set, fading in over 50 ms while sliding down
        // from one own height above over 100 ms; the 0.5 delay starts each child half an animation
        // length after the one before.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        _bookmarksListView.setLayoutAnimation(controller);
        FrameLayout frame = (FrameLayout) _contentView.findViewById(R.id.bookmarkFrameLayout);
        frame.setLayoutAnimation(controller);

        // Handle the animation to switch betwwen "bookmark" and "annotation"
        _viewFlipper = (ViewFlipper) _contentView.findViewById(R.id.flip);

        // The two lists cross-fade with the platform's fade animations when onToggle flips them.
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

        _viewFlipper.setInAnimation(in);
        _viewFlipper.setOutAnimation(out);

        _searchEditText = (EditText) _contentView.findViewById(R.id.search);
        _searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        _searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on each change with the whole current text, so every keystroke starts a
                // new search, including an empty string when the field is cleared.
                _impl.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _emptySwipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(R.id.empty_annotations_layout);
        _emptySwipeRefreshLayoutAnnotations.setOnRefreshListener(annotationsRefresher);

        _emptySwipeRefreshLayoutBookmark = (SwipeRefreshLayout) _contentView.findViewById(R.id.empty_bookmarks_layout);
        _emptySwipeRefreshLayoutBookmark.setOnRefreshListener(bookmarkRefresher);

        // When a list's adapter has no items its empty view shows in its place; these are the
        // swipe layouts wired to the same refreshers, so a sync can be pulled from an empty list
        // too.
        _bookmarksListView.setEmptyView(_emptySwipeRefreshLayoutBookmark);
        _listView.setEmptyView(_emptySwipeRefreshLayoutAnnotations);

        // Both lists share one listener class, so both adapters have to return AnnotationItem
        // objects.
        _listView.setOnItemClickListener(new OnItemClickListenerImplementation());
        _bookmarksListView.setOnItemClickListener(new OnItemClickListenerImplementation());
    }

    /**
     * Swaps the implementation and sets the switch from it; if that changes the switch, its
     * listener sends the value back through displayQuickActionButtons on the new _impl.
     */
    public void setAnnotationImpl(AnnotationBar.AnnotationBarImpl impl) {
        _impl = impl;
        _activateQuickActionButton.setChecked(_impl.isQuickActionButtonsActivated());
    }

    /**
     * Uses only its arguments, so one static instance serves every panel; it makes the toggle
     * buttons act as a single choice by checking the one whose id was checked and unchecking the
     * rest.
     */
    private static final RadioGroup.OnCheckedChangeListener _toggleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < group.getChildCount(); i++) {
                ToggleButton btn = (ToggleButton) group.getChildAt(i);
                btn.setChecked(btn.getId() == checkedId);
            }
        }
    };

    public void onToggle(View view) {
        // The clicked view must be a direct child of the RadioGroup.
        RadioGroup radioGroup = (RadioGroup) view.getParent();
        // getCheckedRadioButtonId returns the id last passed to check; a click on the already
        // selected button has just unchecked it, so it is set back on and the lists stay as they
        // are.
        if (radioGroup.getCheckedRadioButtonId() == view.getId())
            ((ToggleButton) view).setChecked(true);
        else {
            radioGroup.check(view.getId());
            // The flipper moves only when the selection changes: to the next child for the note
            // toggle and to the previous one for any other; showNext and showPrevious wrap around
            // at the ends.
            if (view.getId() == R.id.toggleNote)
                _viewFlipper.showNext();
            else
                _viewFlipper.showPrevious();
        }

    }

    private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // getItem returns the tapped row's AnnotationItem; rows whose annotation is null are
            // ignored.
            AnnotationItem annotationItem = (AnnotationItem) adapterView.getAdapter().getItem(position);
            IAnnotation annotation = annotationItem.getAnnotation();
            if (annotation != null)
                _impl.process(annotation);
        }
    }
}
