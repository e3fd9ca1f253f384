/*
 * Overlay view that hosts reader bars. The constructor instantiates each given class name by
 * reflection through a constructor taking a Glasspane, keeps only bars whose initView returns a
 * view, and adds those views to the layout. It registers with the dispatch manager for TOC,
 * search, debug and side-toolbar requests, and turns each into a feature request broadcast to
 * every bar; each bar reacts only to its own feature code. Each bar belongs to a group, and only
 * the current group's views are visible. Changing group fades the pane out, swaps groups in
 * onAnimationEnd, then fades back in, while fade and position events are relayed to every bar.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.ralvavan.dp.reader.engine.OnSideToolbarRequest;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.reflow.ReflowButtonMenuBar;
import com.ralvavan.events.DispatchListenersManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class Glasspane extends GlasspaneEffects implements OnTocRequest, OnSearchRequest, OnDebugRequest, ReflowButtonMenuBar.BarManager, OnSideToolbarRequest {

	// Default Glasspane bars (including all primary bars but NOT Debug or Searchbar)
	public static String[] defaultBars = new String[] {
		"com.ralvavan.dp.reader.glasspane.OldMenuBar",
		"com.ralvavan.dp.reader.glasspane.OldReadingMotionDetectorBar",
		"com.ralvavan.dp.reader.glasspane.OldReadingMotionNavBar"
	};

	public static final String LOG_TAG = "Glasspane";

	// Specifies when a bar requests feature display
	// WARNING: 0 is for clients only, do not use in GlasspaneBar descendants
	public static final int FEATURE_NONE = 0;
	public static final int FEATURE_MENU = 1;
	public static final int FEATURE_BROWSE = 2;
	public static final int FEATURE_TOC = 3;
	public static final int FEATURE_SEARCH = 4;
	public static final int FEATURE_DEBUG = 5;
	public static final int FEATURE_RM_DETECTOR = 10;
	public static final int FEATURE_RM_NAVIGATION = 11;
	public static final int FEATURE_SIDETOOLBAR = 20;
	/**
	 * Matches every bar with a non-zero feature code; the toggle methods use it to hide everything
	 * before showing one feature.
	 */
	public static final int FEATURE_ALL = -1;

	// Specifies bars groups. Bars can only be active if their group is active
	public static final int GROUP_NONE = -1;
	public static final int GROUP_DEFAULT = 0;
	public static final int GROUP_RM_DETECTOR = 10;
	public static final int GROUP_RM_NAVIGATION = 11;
	public static final int GROUP_SIDETOOLBAR = 20;

	/**
	 * Holds only the bars whose initView returned a view, in the order given to the constructor,
	 * which is also the order their views were added.
	 */
	protected List<GlasspaneBar> _currentBars = new ArrayList<>();
	/**
	 * The group whose bars are currently VISIBLE; every other bar's view is GONE.
	 */
	protected int _currentGroupID = GROUP_NONE;
	/**
	 * GROUP_NONE means toggleVisibility simply fades the pane; any other value makes it alternate
	 * between this group and the default group.
	 */
	protected int _desiredGroupID = GROUP_NONE;
	/**
	 * Group to switch to once the running fade-out ends; onAnimationEnd resets it to GROUP_NONE
	 * after using it.
	 */
	protected int _tempGroupID = GROUP_NONE;

	public BrowseBarDescription _browseBarDescription;

	/**
	 * Base for bars hosted in a glasspane; every callback defaults to doing nothing, and
	 * getBarState defaults to true.
	 */
	public static abstract class GlasspaneBar {

		protected int _featureCode;
		protected int _groupCode;
		protected Glasspane _associatedGlasspane;

		public GlasspaneBar(@NonNull Glasspane parent, int featureCode, int groupCode) {
			_associatedGlasspane = parent;
			_featureCode = featureCode;
			_groupCode = groupCode;
		}

		public GlasspaneBar(@NonNull Glasspane parent) {
			// A bar built this way has FEATURE_NONE, so onFeatureRequest ignores every request for
			// it, FEATURE_ALL included.
			this(parent, Glasspane.FEATURE_NONE, Glasspane.GROUP_DEFAULT);
		}

		@NonNull
		public Glasspane getGlasspane() {
			return _associatedGlasspane;
		}

		public abstract View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, @NonNull ReaderView readerView);

		public abstract View getView();

		public void onFadeIn(boolean fadeStart) {

		}

		public void onFadeOut(boolean fadeStart) {

		}

		public void onNewDocumentPosition(int articleIdx, int pageIdx) {

		}

		public void onFeatureRequest(int feature, boolean show, boolean animate, @Nullable Object context) {
			if (_featureCode != FEATURE_NONE && (_featureCode == feature || feature == FEATURE_ALL))
				setFeatureState(show, animate, context);
		}

		public void setFeatureState(boolean show, boolean animate, Object context) {
		}

		public void toggleBarState() {
			// With the default getBarState of true, this default toggle always requests hiding.
			setFeatureState(!getBarState(), true, null);
		}

		public boolean getBarState() {
			return true;
		}

		public void cleanUp() {
		}
	}

	public Glasspane(final Context context, String issueID, final AVEDocument doc, final ReaderView readerView, String[] barClassesName) {
		super(context);

		// The browse bar description is read once here; bars later read it through
		// getBrowseBarDescription during their own initView.
		_browseBarDescription = doc.getBestLayout(context).getBrowseBar();
		for (String barClassName : barClassesName) {
			// Each bar is tried separately, so one failing class or initView only prints a stack
			// trace and the remaining bars still load.
			try {
				Class<?> barClass = Class.forName(barClassName);
				Constructor<?> constructor = barClass.getConstructor(Glasspane.class);
				GlasspaneBar bar = (GlasspaneBar) constructor.newInstance(this);
				View result = bar.initView(context, issueID, doc, readerView);
				if (result != null) {
					_currentBars.add(bar);
					// The view is added with whatever layout params it already has;
					// GlasspaneLayout reads their position, so bars set
					// GlasspaneLayout.LayoutParams before returning the view, as
					// DocumentThumbnailsBrowserBar does.
					addConfiguredView(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final DispatchListenersManager dispatcher = DispatchListenersManager.getInstance();
		dispatcher.addListener(OnTocRequest.class, this);
		dispatcher.addListener(OnSearchRequest.class, this);
		dispatcher.addListener(OnDebugRequest.class, this);
		dispatcher.addListener(OnSideToolbarRequest.class, this);

		// _currentGroupID starts at GROUP_NONE, so this first call always runs and sets the
		// visibility of every bar's view.
		setCurrentGroup(doc.getSideToolbarDescription() != null ? GROUP_SIDETOOLBAR : GROUP_DEFAULT);
	}

	@Nullable
	public BrowseBarDescription getBrowseBarDescription() {
		return _browseBarDescription;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setBrowseBarDescription(@Nullable BrowseBarDescription browseBarDescription) {
		_browseBarDescription = browseBarDescription;
	}

	@Override
	public void dispatchFadeIn(boolean fadeStart) {
		super.dispatchFadeIn(fadeStart);
		for (GlasspaneBar bar : _currentBars)
			bar.onFadeIn(fadeStart);
	}

	@Override
	public void dispatchFadeOut(boolean fadeStart) {
		super.dispatchFadeOut(fadeStart);
		for (GlasspaneBar bar : _currentBars)
			bar.onFadeOut(fadeStart);
	}

	public void dispatchNewDocumentPosition(int articleIdx, int pageIdx) {
		for (GlasspaneBar bar : _currentBars)
			bar.onNewDocumentPosition(articleIdx, pageIdx);
	}

	public void dispatchFeatureRequest(int feature, boolean show, boolean animate, @Nullable Object context) {
		for (GlasspaneBar bar : _currentBars)
			bar.onFeatureRequest(feature, show, animate, context);
	}

	@Override
	public void setTocVisibility(boolean show, boolean animate) {
		dispatchFeatureRequest(FEATURE_TOC, show, animate, null);
	}

	@Override
	public void toggleToc() {
		// The state is read before everything is hidden. A feature with no bar counts as shown, so
		// its toggle only hides everything; otherwise it works as an exclusive toggle of that one
		// feature.
		boolean show = getFeatureBarState(FEATURE_TOC) ? false : true;
		dispatchFeatureRequest(FEATURE_ALL, false, true, null);
		dispatchFeatureRequest(FEATURE_TOC, show, true, null);
	}

	@Override
	public void setSearchVisibility(boolean show, boolean animate) {
		dispatchFeatureRequest(FEATURE_SEARCH, show, animate, null);
	}

	@Override
	public void toggleSearch() {
		boolean show = getFeatureBarState(FEATURE_SEARCH) ? false : true;
		dispatchFeatureRequest(FEATURE_ALL, false, true, null);
		dispatchFeatureRequest(FEATURE_SEARCH, show, true, null);
	}

	@Override
	public void setDebugVisibility(boolean show, boolean animate) {
		dispatchFeatureRequest(FEATURE_DEBUG, show, animate, null);
	}

	@Override
	public void toggleDebug() {
		boolean show = getFeatureBarState(FEATURE_DEBUG) ? false : true;
		dispatchFeatureRequest(FEATURE_ALL, false, true, null);
		dispatchFeatureRequest(FEATURE_DEBUG, show, true, null);
	}

	@Override
	public void setSideToolbarVisibility(boolean show, boolean animate) {
		dispatchFeatureRequest(FEATURE_SIDETOOLBAR, show, animate, null);
	}

	@Override
	public void toggleSideToolbar() {
		boolean show = getFeatureBarState(FEATURE_SIDETOOLBAR) ? false : true;
		dispatchFeatureRequest(FEATURE_ALL, false, true, null);
		dispatchFeatureRequest(FEATURE_SIDETOOLBAR, show, true, null);

		// Showing the side toolbar also fades the pane in when it is GONE.
		if (getVisibility() == View.GONE && show)
			toggleVisibility();
	}

	/**
	 * Uses the first bar with that feature code and returns true when no bar has it.
	 */
	private boolean getFeatureBarState(final int feature) {
		for (GlasspaneBar bar : _currentBars)
			if (bar._featureCode == feature)
				return bar.getBarState();

		return true;
	}

	public boolean shouldFadeOut() {
		// Auto fade-out only applies to the default group; other groups stay on screen.
		return _currentGroupID == GROUP_DEFAULT && getVisibility() == View.VISIBLE;
	}

	@Override
	public void toggleVisibility() {
		// For example, with RM_NAVIGATION desired and DEFAULT current, the call animates to
		// RM_NAVIGATION, and the next call goes back to DEFAULT.
		if (_desiredGroupID == GROUP_NONE)
			super.toggleVisibility();
		else
			startGroupAnimation(_currentGroupID == _desiredGroupID ? GROUP_DEFAULT : _desiredGroupID);
	}

	/**
	 * Set a top group as visible. When calling {@link #toggleVisibility()}, the Glasspane
	 * will first display the selected bar group, then consecutive calls will hide it.
	 * @param group the group constant, such as {@link #GROUP_RM_NAVIGATION}
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void setDesiredGroup(int group) {

		if (_desiredGroupID != group) {
			// GROUP_DEFAULT is stored as GROUP_NONE, so toggleVisibility returns to plain fading.
			// The animation that follows then targets the default group, because setCurrentGroup
			// maps GROUP_NONE to GROUP_DEFAULT.
			_desiredGroupID = group == GROUP_DEFAULT ? GROUP_NONE : group;
			startGroupAnimation(_desiredGroupID);
		}
	}


	private void startGroupAnimation(int group) {
		// While visible, the target is only stored and a fade-out starts, and onAnimationEnd does
		// the swap. When hidden, the swap happens at once and the pane fades in.
		if (getVisibility() == View.VISIBLE) {
			_tempGroupID = group;
			startFadeAnimation(false);
		} else {
			setCurrentGroup(group);
			startFadeAnimation(true);
		}
	}

	private void setCurrentGroup(int group) {
		// GROUP_NONE is not a real group, so it is normalised to the default group.
		if (group == GROUP_NONE) {
			group = GROUP_DEFAULT;
		}

		if (_currentGroupID != group) {
			_currentGroupID = group;
			for (GlasspaneBar bar : _currentBars) {
				// Every hosted bar must return a non-null view here.
				bar.getView().setVisibility(bar._groupCode == group ? View.VISIBLE : View.GONE);

				if (ReaderEngineConstants.DEBUG_MODE)
					Log.d(LOG_TAG, "Bar " + bar + " visibility set to " + (bar.getView().getVisibility() == View.VISIBLE ? "visible" : "gone"));
			}

			// A relayout is needed because GlasspaneLayout skips GONE children when measuring and
			// laying out.
			requestLayout();
		}

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);

		if (animation == _fadeOut) {
			// super.onAnimationEnd has already made the pane GONE. A plain hide outside the
			// default group resets to the default group. Otherwise the pending group is swapped in
			// and faded back in. For example, a pending RM_NAVIGATION becomes current and the pane
			// reappears.
			if (_tempGroupID == GROUP_NONE && _currentGroupID != GROUP_DEFAULT)
				setCurrentGroup(GROUP_DEFAULT);
			else {
				setCurrentGroup(_tempGroupID);

				if (_tempGroupID != GROUP_NONE && getVisibility() != View.VISIBLE)
					startFadeAnimation(true);

				// Cleared so a later plain fade-out does not switch groups again.
				_tempGroupID = GROUP_NONE;
			}
		}
	}

	/**
	 * Returns the first bar with that feature code, or null when there is none.
	 */
	public GlasspaneBar getBarByFeatureID(int featureID) {
		for (GlasspaneBar bar : _currentBars)
			if (bar._featureCode == featureID)
				return bar;

		return null;
	}

	@Override
	public int getMenuBarHeight() {
		// Returns height of Menubar specifically, not of any other top bar.
		GlasspaneBar menuBar = getBarByFeatureID(FEATURE_MENU);
		// Returns 0 when no menu bar is hosted, and also before the bar has been laid out.
		return menuBar != null ? menuBar.getView().getHeight() : 0;
	}

	@Override
	public void setReaderUIVisibility(boolean visible) {
		// Fade glasspane UI out or in if visibility changed

		// Handle group change - glasspane must fade out, swap groups, and fade in again
		if (_desiredGroupID != GROUP_NONE)
			startGroupAnimation(_currentGroupID != _desiredGroupID ? _desiredGroupID : GROUP_DEFAULT);
			// If visibility changes in same group, well, change visibility
		else if (visible != (getVisibility() == View.VISIBLE))
			startFadeAnimation(visible);
	}

	public void hideAllFeatures() {
		dispatchFeatureRequest(FEATURE_ALL, false, true, null);
	}

	public void dispatchCleanUp() {
		// Passes cleanup to every hosted bar; dispatcher listeners registered in the constructor
		// are not removed here.
		for (GlasspaneBar bar : _currentBars)
			bar.cleanUp();
	}
}
