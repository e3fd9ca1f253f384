/*
 * Builds the element views of one page, sizes them, and passes the Pager's lifecycle calls on to
 * them. Elements are made by reflection from a table keyed by description class, then placed in
 * pixels on the first measure at a new size. Lifecycle steps asked for before that are queued and
 * replayed in order right after placing. The container also tracks which awaited elements report
 * loaded, and once all of them do after a preload it tells the page-load listener the elapsed
 * time.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.multipledragdrop.LEMultipleDragDrop;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows one page: a layout element per element description of the page, in document order, the
 * page fitted and centred in the container. Driven by the Pager: updateModel, preload, load,
 * start while shown, pause, unload, destroy; the elements take these steps once the container
 * has its size and they have their bounds.
 */
public class LayoutContainer extends ViewGroup {

    /**
     * The element view of each kind of description; a description of another kind is not shown.
     * Each class has a (Context) constructor.
     */
    private static final Map<Class<? extends LayoutElementDescription>, Class<? extends LayoutElement<?>>> sLayoutElementClasses =
            new HashMap<Class<? extends LayoutElementDescription>, Class<? extends LayoutElement<?>>>();

    static {
        // updateModel looks up the description's exact runtime class, so a subclass of one of
        // these descriptions needs its own entry.
        sLayoutElementClasses.put(LEImageDescription.class, LEImage.class);
        sLayoutElementClasses.put(LEBackgroundPDFDescription.class, LEBackgroundPDF.class);
        sLayoutElementClasses.put(LEWebViewDescription.class, LEWebView.class);
        sLayoutElementClasses.put(LEQuizzDescription.class, LEQuizz.class);
        sLayoutElementClasses.put(LEElementQuizzDescription.class, LEElementQuizz.class);
        sLayoutElementClasses.put(LEMultipleDragDropDescription.class, LEMultipleDragDrop.class);
    }

    private Page _page;
    /**
     * Elements in the order of the page's descriptions. Every lifecycle step, measure and layout
     * walks them in this same order.
     */
    private List<LayoutElement<?>> _layoutElements = new ArrayList<LayoutElement<?>>();
    /**
     * Keyed by description ID. When two descriptions share an ID, only the later element is kept
     * here, while both stay in the list.
     */
    private HashMap<String, LayoutElement<?>> _childrenCollection = new HashMap<String, LayoutElement<?>>();
    /**
     * Size the elements were last placed for. A value of -1 means not placed: afterPlacing then
     * queues steps, and the next measure places the elements.
     */
    private int _placedWidth = -1;
    private int _placedHeight = -1;
    /**
     * The steps asked of the elements before they were placed, done once they are: an element
     * has its bounds from its preload on.
     */
    private List<Runnable> _stepsUntilPlaced = new ArrayList<Runnable>();
    private ReaderView.OnPageLoadListener _onPageLoadListener;
    /**
     * Awaited elements that are currently in the Loaded state since the last preload.
     */
    private Set<LayoutElement<?>> _loadedElements = new HashSet<LayoutElement<?>>();
    private long _preloadTime;
    /**
     * Stays -1 until every awaited element is loaded after a preload, then holds the elapsed
     * milliseconds. The -1 check also keeps the listener from being told twice.
     */
    private int _loadingTime = -1;

    public LayoutContainer(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    public Page getPageModel() {
        return _page;
    }

    public List<LayoutElement<?>> getLayoutElements() {
        return _layoutElements;
    }

    /**
     * @return the page's elements by id
     */
    public HashMap<String, LayoutElement<?>> getChildrenCollection() {
        return _childrenCollection;
    }

    /**
     * Makes the elements of that page (the previous ones must be destroyed).
     */
    public void updateModel(Page page) {
        _page = page;
        for (LayoutElementDescription description : page.getLayoutElements()) {
            Class<? extends LayoutElement<?>> layoutElementClass = sLayoutElementClasses.get(description.getClass());
            if (layoutElementClass == null) {
                continue;
            }
            LayoutElement<?> layoutElement;
            try {
                // Each element class needs a public (Context) constructor. A missing constructor,
                // or one that fails, is rethrown unchecked and stops building the whole page.
                layoutElement = layoutElementClass.getConstructor(Context.class).newInstance(getContext());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            layoutElement.setLayoutElementDescription(description);
            layoutElement.setLayoutContainerParent(this);
            _layoutElements.add(layoutElement);
            _childrenCollection.put(description.getID(), layoutElement);
            addView(layoutElement);
        }
        // Resetting the placed width makes the next onMeasure place the new elements even if the
        // container keeps its size. Until that placing, later steps wait in the queue.
        _placedWidth = -1;
        requestLayout();
    }

    /**
     * Told when every element of the page that it waits for is loaded.
     */
    public void setOnPageLoadListener(ReaderView.OnPageLoadListener onPageLoadListener) {
        _onPageLoadListener = onPageLoadListener;
    }

    /**
     * @return the milliseconds from preload until every element was loaded, -1 until then
     */
    public int getLoadingTime() {
        return _loadingTime;
    }

    /**
     * Starts a new loading round: it clears the loaded set, resets the loading time, stamps the
     * start time, then preloads every element once the elements are placed.
     */
    public void preload(SnapDirectionType direction) {
        _loadedElements.clear();
        _loadingTime = -1;
        _preloadTime = SystemClock.uptimeMillis();
        afterPlacing(() -> {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.preload();
            }
            // With no awaited element, 0 loaded equals 0 awaited, so the listener is told straight
            // after the preloads.
            checkLoaded();
        });
    }

    /**
     * An element of the page is loaded or no longer.
     */
    public void onLayoutElementLoadStateChanged(LayoutElement<?> layoutElement, Status.LoadState state) {
        if (!_layoutElements.contains(layoutElement) || !layoutElement.isPageLoadAwaited()) {
            // An element destroyed with its page, or one the page doesn't wait for.
            return;
        }
        // An element that leaves Loaded also leaves the set. A page already reported is still not
        // reported again before the next preload.
        if (state == Status.LoadState.Loaded) {
            _loadedElements.add(layoutElement);
        } else {
            _loadedElements.remove(layoutElement);
        }
        checkLoaded();
    }

    /**
     * The first time since preload that every awaited element is loaded, the listener is told.
     */
    private void checkLoaded() {
        // Awaited elements are counted again on every check. Example: with 4 elements of which 3
        // are awaited, the page reports once those 3 are in the set, whatever the fourth does.
        int awaited = 0;
        for (LayoutElement<?> layoutElement : _layoutElements) {
            awaited += layoutElement.isPageLoadAwaited() ? 1 : 0;
        }
        if (_loadingTime < 0 && _loadedElements.size() == awaited) {
            _loadingTime = (int) (SystemClock.uptimeMillis() - _preloadTime);
            if (_onPageLoadListener != null) {
                _onPageLoadListener.currentPageLoaded(this, _loadingTime);
            }
        }
    }

    /**
     * Calls onLoad on every element. When both are queued, this runs after preload's step, because
     * queued steps run in the order they were asked.
     */
    public void load() {
        afterPlacing(() -> {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.onLoad();
            }
        });
    }

    /**
     * The page is shown: its elements start and get their gestures.
     */
    public void start() {
        afterPlacing(() -> {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                // The gesture listener is registered before onStart. pause removes it before
                // onPause, the same order in reverse.
                if (layoutElement.getEventWellListener() != null) {
                    EventWellLayout.getInstance(getContext()).addViewToReceiveEvents(layoutElement.getEventWellListener());
                }
                layoutElement.onStart();
            }
        });
    }

    /**
     * The page is no longer shown.
     */
    public void pause() {
        afterPlacing(() -> {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                if (layoutElement.getEventWellListener() != null) {
                    EventWellLayout.getInstance(getContext()).removeViewToReceiveEvents(layoutElement.getEventWellListener());
                }
                layoutElement.onPause();
            }
        });
    }

    /**
     * Asks each element to unload, queued like the other steps if the elements are not placed yet.
     */
    public void unload(SnapDirectionType direction) {
        afterPlacing(() -> {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.unload();
            }
        });
    }

    public void destroy() {
        // Pending steps are dropped first so nothing queued runs on destroyed elements. The page
        // model and placed size are kept, so updateModel must come before the container is reused.
        _stepsUntilPlaced.clear();
        for (LayoutElement<?> layoutElement : _layoutElements) {
            layoutElement.onDestroy();
        }
        removeAllViews();
        _layoutElements.clear();
        _childrenCollection.clear();
        _loadedElements.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Elements are placed again only when the size differs from the last placing, so repeated
        // measures at one size keep their bounds.
        if (_page != null && (width != _placedWidth || height != _placedHeight)) {
            placeLayoutElements(width, height);
        }
        // Queued steps run only once there is a real size, in the order they were asked, and are
        // then dropped. A zero-size measure keeps them waiting.
        if (width > 0 && height > 0) {
            for (Runnable step : _stepsUntilPlaced) {
                step.run();
            }
            _stepsUntilPlaced.clear();
        }
        for (LayoutElement<?> layoutElement : _layoutElements) {
            Constants.Rect bounds = layoutElement.getBounds();
            // Each element is measured exactly to its bounds rounded to whole pixels, so a width
            // of 199.6 becomes 200.
            layoutElement.measure(MeasureSpec.makeMeasureSpec((int) Math.round(bounds.size.width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) Math.round(bounds.size.height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (LayoutElement<?> layoutElement : _layoutElements) {
            int x = (int) Math.round(layoutElement.getBounds().origin.x);
            int y = (int) Math.round(layoutElement.getBounds().origin.y);
            // Elements are laid out at their rounded origins, in this container's coordinates,
            // with the size they were measured at.
            layoutElement.layout(x, y, x + layoutElement.getMeasuredWidth(), y + layoutElement.getMeasuredHeight());
        }
    }

    /**
     * Runs the step now when the elements are placed at a non-zero size; otherwise queues it for
     * the next onMeasure that has a size.
     */
    private void afterPlacing(Runnable step) {
        if (_placedWidth > 0 && _placedHeight > 0) {
            step.run();
        } else {
            _stepsUntilPlaced.add(step);
        }
    }

    /**
     * Gives each element its frame in pixels: the page fits the container and is centred in it.
     */
    private void placeLayoutElements(int width, int height) {
        _placedWidth = width;
        _placedHeight = height;
        Constants.Size pageSize = _page.getSize();
        // Scale that fits the whole page. Example: a 1000x800 container and a 500x500 page give
        // min(2.0, 1.6) = 1.6, so the page is 800x800 with a left margin of 100 and a top margin
        // of 0.
        double scale = Math.min(width / pageSize.width, height / pageSize.height);
        double pageWidth = pageSize.width * scale;
        double pageHeight = pageSize.height * scale;
        double left = (width - pageWidth) / 2;
        double top = (height - pageHeight) / 2;
        for (LayoutElement<?> layoutElement : _layoutElements) {
            Constants.Rect frame = layoutElement.getLayoutElementDescription().getRelativeFrame();
            // Relative frames are fractions of the page, multiplied by the scaled page size. With
            // the numbers above, an origin x of 0.5 lands at 100 + 0.5 * 800 = 500.
            layoutElement.setBounds(new Constants.Rect(left + frame.origin.x * pageWidth, top + frame.origin.y * pageHeight,
                    frame.size.width * pageWidth, frame.size.height * pageHeight));
        }
    }
}
