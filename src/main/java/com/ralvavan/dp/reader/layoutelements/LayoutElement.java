/*
 * A frame-view base for page elements that shares state with its LayoutContainer: it reports load
 * state and memory to the container and reaches sibling elements through it to route generic
 * actions. Subclasses must supply onPreload, onDestroy and a gesture listener; the other hooks are
 * optional. Persistent state round-trips because unload saves before unloading and preload
 * restores after a handler post. Visibility fades end by setting the target visibility from an
 * animation listener.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/**
 * The view of one layout element of a page. Its LayoutContainer makes it with the (Context)
 * constructor, gives it its description (setLayoutElementDescription) and its bounds, then drives
 * it: preload() (onPreload, then onRestoreLEState), onLoad, onStart while its page is shown,
 * onPause, unload() (onSaveLEState, then onUnload), onDestroy.
 */
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements Animation.AnimationListener {

    protected T _layoutElementDescription;
    /**
     * The element's frame in its container, in pixels.
     */
    protected Constants.Rect _bounds = new Constants.Rect(0, 0, 0, 0);
    /**
     * The zoom of the page: 1 when the page fits the screen.
     */
    protected double _parentScale = 1;
    protected LayoutContainer _parentLayoutContainer;
    /**
     * preload posts the state restore on this handler.
     */
    protected Handler _handler;
    protected Paint _debugPaint = new Paint();
    /**
     * Twelve dips in pixels, for example 24 on a density-2 screen.
     */
    protected int _debugTextSize;

    public LayoutElement(Context context) {
        super(context);
        _handler = SafeHandler.getInstance().createHandler();
        _debugTextSize = (int) (12 * context.getResources().getDisplayMetrics().density);
    }

    public LayoutElement(Context context, T layoutElementDescription) {
        this(context);
        // Runs during construction, before any field initializers of a subclass have run.
        setLayoutElementDescription(layoutElementDescription);
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    @SuppressWarnings("unchecked")
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        // The cast is unchecked, so a description of the wrong kind only fails later, where a
        // subclass uses it as T.
        _layoutElementDescription = (T) layoutElementDescription;
    }

    /**
     * @return the live bounds: change them, then call updateBounds
     */
    public Constants.Rect getBounds() {
        return _bounds;
    }

    public void setBounds(Constants.Rect absoluteFrame) {
        // Keeps the given object itself, so later changes made to it by the caller take effect at
        // the next layout.
        _bounds = absoluteFrame;
        updateBounds();
    }

    /**
     * Moves and sizes the view to its bounds.
     */
    public void updateBounds() {
        // Only requests a layout pass; nothing moves until that pass runs.
        requestLayout();
    }

    /**
     * @return the element's frame on the screen, in pixels
     */
    public Constants.Rect getRectInScreenPhone() {
        int[] location = new int[2];
        // The position comes from the screen and the size from the last layout, so before the
        // first layout the rect is 0 by 0.
        getLocationOnScreen(location);
        return new Constants.Rect(location[0], location[1], getWidth(), getHeight());
    }

    public double getParentScale() {
        return _parentScale;
    }

    public void setFactorScale(double factorScale) {
        // Only stored; nothing here redraws when it changes.
        _parentScale = factorScale;
    }

    public LayoutContainer getLayoutContainerParent() {
        return _parentLayoutContainer;
    }

    public void setLayoutContainerParent(LayoutContainer layoutContainer) {
        _parentLayoutContainer = layoutContainer;
    }

    /**
     * @return the listener the EventWellLayout gives this element's gestures to, null for none
     */
    public abstract LayoutElementEventWellListener<?> getEventWellListener();

    /**
     * @return true while the element must not take gestures; no mode of the reader blocks them yet
     */
    public boolean isBlockGesture() {
        return false;
    }

    public void performOnAveActions(List<AveActionDescription> actions) {
        for (AveActionDescription action : actions) {
            performOnAveAction(action);
        }
    }

    /**
     * A generic action is executed, now, by the element of the page it names, with this element
     * as sender.
     */
    public void performOnAveAction(AveActionDescription action) {
        // Non-generic actions, and any action on an element outside a container, are ignored.
        if (action instanceof AveGenAction && _parentLayoutContainer != null) {
            // The target is found by the action's content ID among the container's children; an
            // unknown ID, or a target that is not an IGenActionExecutor, does nothing.
            LayoutElement<?> target = _parentLayoutContainer.getChildrenCollection().get(((AveGenAction) action).getContentID());
            if (target instanceof IGenActionExecutor) {
                ((IGenActionExecutor<?>) target).executeGenAction(this, (AveGenAction) action);
            }
        }
    }

    /**
     * @param reuse a bitmap to draw into when it is mutable and of the element's size
     * @return what the element shows
     */
    public Bitmap getSelfBitmap(Bitmap reuse) {
        Bitmap bitmap = reuse;
        // A new bitmap is made unless reuse fits exactly. A zero size becomes 1, so a 0 by 0
        // element draws into a 1 by 1 bitmap.
        if (bitmap == null || !bitmap.isMutable() || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        }
        // Cleared first, because a reused bitmap still holds the previous drawing.
        bitmap.eraseColor(Color.TRANSPARENT);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public void preload() {
        onPreload();
        // After what onPreload posted, so the element's views exist.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                onRestoreLEState();
            }
        });
    }

    public void unload() {
        // Saving comes first, while the element's views still hold the state.
        onSaveLEState();
        onUnload();
    }

    /**
     * Fades the element to that visibility in that time (at once for 0).
     */
    public void setVisibilityWithAnimation(final int visibility, long durationMillis) {
        // Cuts any running fade and removes its listener, so that fade's end cannot later
        // overwrite the new visibility.
        stopVisibilityAnimation();
        // Sets the visibility at once when it already matches or when the duration is zero or
        // negative.
        if (durationMillis <= 0 || visibility == getVisibility()) {
            setVisibility(visibility);
            return;
        }
        // Only VISIBLE fades in from alpha 0 to 1; INVISIBLE and GONE fade out from 1 to 0.
        Animation animation = visibility == View.VISIBLE ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
        animation.setDuration(durationMillis);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The view must be visible for the fade to be drawn; the target visibility is only applied
        // when the animation ends.
        setVisibility(View.VISIBLE);
        startAnimation(animation);
    }

    /**
     * Stops a fade where it is.
     */
    public void stopVisibilityAnimation() {
        if (getAnimation() != null) {
            // With its listener removed, a cut fade never applies its target, so the view stays at
            // its current visibility, which during a fade is VISIBLE.
            getAnimation().setAnimationListener(null);
            clearAnimation();
        }
    }

    /**
     * Records in the description's status whether the content is loaded, and the memory it takes,
     * and tells the element's container.
     */
    public void setLoadContentState(Status.LoadState state) {
        // Requires a description to be set. Memory is measured only for Loaded; every other state
        // records 0.
        Status status = _layoutElementDescription.getStatus();
        status.setLoadState(state);
        status.setMemorySize(state == Status.LoadState.Loaded ? onComputeMemorySize() : 0);
        if (_parentLayoutContainer != null) {
            // The container hears of every call, including a repeat of the same state.
            _parentLayoutContainer.onLayoutElementLoadStateChanged(this, state);
        }
    }

    /**
     * @return true for an element whose page counts as loaded only once the element tells it is
     * (setLoadContentState); the others don't hold the page's load back
     */
    public boolean isPageLoadAwaited() {
        return false;
    }

    /**
     * @return the bytes the loaded content takes
     */
    protected long onComputeMemorySize() {
        return 0;
    }

    /**
     * @return where the debug text of a subclass starts
     */
    protected int getDebugTextOffset() {
        return 0;
    }

    protected int getDebugTextColor() {
        return Color.MAGENTA;
    }

    /**
     * preload calls this first; anything it posts runs before onRestoreLEState, which preload
     * posts afterwards.
     */
    public abstract void onPreload();

    public void onLoad() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onUnload() {
    }

    /**
     * The last call of the lifecycle, where a subclass releases what it holds.
     */
    public abstract void onDestroy();

    /**
     * Called after onPreload: a persistent element takes back what onSaveLEState kept.
     */
    protected void onRestoreLEState() {
    }

    /**
     * Called before onUnload.
     *
     * @return true when the element kept a state
     */
    protected boolean onSaveLEState() {
        return false;
    }

    /**
     * The activity goes to the background.
     */
    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    /**
     * The element is its own AnimationListener, but these methods do nothing:
     * setVisibilityWithAnimation uses a listener of its own.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
