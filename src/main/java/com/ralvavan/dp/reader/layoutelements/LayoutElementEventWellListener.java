/*
 * Default gesture handling bound to one element. It accepts the start of a gesture only while the
 * element's description allows user interaction and the element does not block gestures, and it
 * takes no scroll. Subclasses override isHandledScroll and the continue and end methods to act on
 * scrolls they take. Hit testing uses the element's current screen rectangle, so it follows
 * wherever the view is laid out.
 */
package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Receives, from the EventWellLayout, the gestures made on its layout element. A gesture goes to
 * the listener of the topmost element containing its start; a scroll goes to it only when
 * isHandledScroll says so (else the pager pages), and then its moves and end follow.
 */
public class LayoutElementEventWellListener<T extends LayoutElement<?>> {

    /**
     * Fixed at construction.
     */
    private T _layoutElement;

    public LayoutElementEventWellListener(T layoutElement) {
        _layoutElement = layoutElement;
    }

    public T getLayoutElement() {
        return _layoutElement;
    }

    /**
     * @param point where the gesture started, in screen pixels
     * @return true when the gesture is for this element: it takes user interaction now
     */
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        LayoutElementDescription description = _layoutElement.getLayoutElementDescription();
        // A missing description refuses the gesture rather than throwing.
        return description != null && description.isUserInteractionEnable() && !_layoutElement.isBlockGesture();
    }

    /**
     * A move of a scroll this listener took, in screen pixels.
     */
    public void continueGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
    }

    /**
     * The end of a scroll this listener took, in screen pixels.
     */
    public void endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
    }

    /**
     * @return true to take a scroll in that direction from the pager; by default none is taken
     */
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }

    /**
     * @param screenPoint in screen pixels
     * @return true when the point is on the element and the element takes user interaction
     */
    public boolean isContainsGesture(Constants.Point screenPoint) {
        // Unlike beginGesture, this does not check isBlockGesture, so a blocked element still
        // counts as containing the point.
        LayoutElementDescription description = _layoutElement.getLayoutElementDescription();
        return description != null && description.isUserInteractionEnable()
                && _layoutElement.getRectInScreenPhone().contains(screenPoint);
    }
}
