/*
 * Keeps one layout per Context through getInstance. dispatchTouchEvent sees every event first:
 * onGesture updates the gesture state, and only then do children receive the event. A down picks
 * the listener whose element contains the point. The first move past the touch slop picks the
 * mode: the listener's scroll, pager drag, or nothing. In paging mode onInterceptTouchEvent takes
 * the gesture from the children. When the finger lifts, the measured velocity lets the pager
 * settle. Taps go through the GestureDetector.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's touch surface (one per context), around its Pager. Every touch passes through it.
 * A gesture starting on an element whose listener is registered goes to that listener: taps, and
 * scrolls it says it handles. Any other horizontal scroll drags the pager, which settles on a page
 * when the finger leaves, and is taken from the child views that had it. A tap no element takes
 * goes to the OnClickListener.
 */
public class EventWellLayout extends FrameLayout implements ITouchEventWell {

    /**
     * Keys are weak through WeakHashMap and values are WeakReferences. The layout holds its
     * context, so a strong value would keep its own key alive and the entry could never be
     * dropped.
     */
    private static final Map<Context, WeakReference<EventWellLayout>> sInstances = new WeakHashMap<Context, WeakReference<EventWellLayout>>();

    /**
     * UNDECIDED runs from the down until the slop is passed. NONE ignores the rest of the gesture,
     * and is also the state between gestures.
     */
    private enum Mode {
        UNDECIDED, PAGING, LISTENER, NONE
    }

    /**
     * Registration order matters. wouldGestureBeHandled prefers the latest listener where elements
     * overlap.
     */
    private final List<LayoutElementEventWellListener<?>> _listeners = new CopyOnWriteArrayList<LayoutElementEventWellListener<?>>();
    private Pager _pager;
    private GestureDetector _gestureDetector;
    private VelocityTracker _velocityTracker;
    private int _touchSlop;
    /**
     * Set by interceptNextEvent and consumed by the next move, which switches to paging without
     * waiting for the slop.
     */
    private boolean _interceptNextEvent;
    private Mode _mode = Mode.NONE;
    /**
     * Chosen at the down and kept for the whole gesture. It is null when no registered element
     * contains the down point.
     */
    private LayoutElementEventWellListener<?> _gestureListener;
    private GestureDirection _gestureDirection = GestureDirection.NONE;
    private float _downRawX;
    private float _downRawY;
    /**
     * The previous move's x. Each move drags the pager only by the distance since then.
     */
    private float _lastRawX;

    private EventWellLayout(Context context) {
        super(context);
        // A distance in pixels, scaled for the screen density, that the finger may move before a
        // touch counts as a scroll.
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A listener whose beginGesture returns false leaves the tap to performClick, the
                // same as when no element is under the finger.
                if (_gestureListener == null
                        || !_gestureListener.beginGesture(GestureType.SingleTapUpConfirmed, GestureDirection.NONE, new Constants.Point(e.getRawX(), e.getRawY()))) {
                    // A tap no element takes is a click on the reader (it shows or hides the bars).
                    performClick();
                }
                return true;
            }
        });
    }

    /**
     * Synchronized so two callers cannot create two layouts for one context. Each later call with
     * the same context gets the same layout while it is still alive. Once it has been collected, a
     * new one is made.
     */
    public static synchronized EventWellLayout getInstance(Context context) {
        WeakReference<EventWellLayout> reference = sInstances.get(context);
        EventWellLayout eventWell = reference != null ? reference.get() : null;
        if (eventWell == null) {
            eventWell = new EventWellLayout(context);
            sInstances.put(context, new WeakReference<EventWellLayout>(eventWell));
        }
        return eventWell;
    }

    /**
     * Puts the pager in this layout; the scrolls no element takes drag it.
     */
    public void setPager(Pager pager) {
        _pager = pager;
        // The pager becomes a child and receives touches through dispatchTouchEvent. A later call
        // replaces the pager that moves and releases go to.
        addView(pager);
    }

    public void addViewToReceiveEvents(LayoutElementEventWellListener<?> listener) {
        // A listener is registered at most once, so it cannot be found twice or need two removals.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeViewToReceiveEvents(LayoutElementEventWellListener<?> listener) {
        _listeners.remove(listener);
    }

    public boolean hasViewToReceiveEvents(LayoutElementEventWellListener<?> listener) {
        return _listeners.contains(listener);
    }

    /**
     * @return the listener a gesture starting at that screen point would go to: the last
     * registered whose element contains it; null for none
     */
    public LayoutElementEventWellListener<?> wouldGestureBeHandled(float rawX, float rawY) {
        Constants.Point point = new Constants.Point(rawX, rawY);
        // The search walks from the end. If A and then B were registered and both contain the
        // point, B is returned.
        for (int i = _listeners.size() - 1; i >= 0; i--) {
            if (_listeners.get(i).isContainsGesture(point)) {
                return _listeners.get(i);
            }
        }
        return null;
    }

    /**
     * The rest of the current gesture pages, taken from the child view that has it (a view that
     * gives up a gesture calls this, then onTouchEvent with a down event where it started).
     */
    public void interceptNextEvent() {
        // Only the next move is affected. It forces paging even if the finger is still within the
        // slop.
        _interceptNextEvent = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture state is updated before super.dispatchTouchEvent, which asks
        // onInterceptTouchEvent. A move that switches to paging is therefore intercepted at once.
        onGesture(ev);
        super.dispatchTouchEvent(ev);
        // The whole gesture stays here, so that it can page whoever took its start.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the framework sends the children a cancel and delivers the rest
        // of the gesture to onTouchEvent.
        return _mode == Mode.PAGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A down reaches here when no child took it, or when a view that gives up a gesture passes
        // one in. Tracking restarts from that point.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        }
        // Returning true keeps the rest of a gesture that no child took coming to this layout.
        return true;
    }

    private void startGesture(MotionEvent ev) {
        _downRawX = ev.getRawX();
        _downRawY = ev.getRawY();
        _lastRawX = _downRawX;
        _mode = Mode.UNDECIDED;
        _gestureListener = wouldGestureBeHandled(_downRawX, _downRawY);
    }

    private void onGesture(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            // One tracker is obtained per gesture and recycled on up or cancel.
            _velocityTracker = VelocityTracker.obtain();
        }
        // Every event reaches the detector, so taps are seen even over child views that handle the
        // touch themselves.
        _gestureDetector.onTouchEvent(ev);
        if (_velocityTracker != null) {
            _velocityTracker.addMovement(ev);
        }
        Constants.Point point = new Constants.Point(ev.getRawX(), ev.getRawY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (_interceptNextEvent) {
                    _interceptNextEvent = false;
                    _mode = Mode.PAGING;
                } else if (_mode == Mode.UNDECIDED) {
                    decideGesture(ev);
                }
                if (_mode == Mode.PAGING && _pager != null) {
                    // The finger's move since the last event, reversed. Going from x 500 to x 480
                    // calls drag(20).
                    _pager.drag(_lastRawX - ev.getRawX());
                } else if (_mode == Mode.LISTENER) {
                    // The direction chosen in decideGesture stays fixed for the whole scroll.
                    _gestureListener.continueGesture(GestureType.Scroll, _gestureDirection, point);
                }
                _lastRawX = ev.getRawX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_mode == Mode.PAGING && _pager != null) {
                    // A unit of 1000 gives velocity in pixels per second.
                    _velocityTracker.computeCurrentVelocity(1000);
                    // The velocity is negated to match drag's sign, so a leftward fling gives a
                    // positive value. Passing this layout as the gesture source tells the pager
                    // the page change came from a gesture.
                    _pager.release(-_velocityTracker.getXVelocity(), this);
                } else if (_mode == Mode.LISTENER) {
                    _gestureListener.endGesture(GestureType.Scroll, _gestureDirection, point);
                }
                // Stray moves after the finger lifts are ignored until the next down.
                _mode = Mode.NONE;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Once the finger has moved past the touch slop: the element's listener takes the scroll if it
     * handles it, else a horizontal scroll pages.
     */
    private void decideGesture(MotionEvent ev) {
        float dx = ev.getRawX() - _downRawX;
        float dy = ev.getRawY() - _downRawY;
        // The larger axis decides. With a slop of 16, a move of dx 10 and dy 12 stays undecided,
        // while dx 20 and dy 5 decides.
        if (Math.max(Math.abs(dx), Math.abs(dy)) <= _touchSlop) {
            return;
        }
        // Equal distances count as horizontal, so dx -20 with dy 20 gives LEFT.
        boolean horizontal = Math.abs(dx) >= Math.abs(dy);
        _gestureDirection = horizontal ? (dx < 0 ? GestureDirection.LEFT : GestureDirection.RIGHT) : (dy < 0 ? GestureDirection.UP : GestureDirection.DOWN);
        // The listener must declare the scroll direction as handled and also accept it in
        // beginGesture. A refusal falls back to paging or nothing.
        if (_gestureListener != null && _gestureListener.isHandledScroll(GestureType.Scroll, _gestureDirection)
                && _gestureListener.beginGesture(GestureType.Scroll, _gestureDirection, new Constants.Point(ev.getRawX(), ev.getRawY()))) {
            _mode = Mode.LISTENER;
        } else {
            // A vertical scroll that no listener takes sets NONE. This layout then ignores it, and
            // children still receive its events.
            _mode = horizontal ? Mode.PAGING : Mode.NONE;
        }
    }
}
