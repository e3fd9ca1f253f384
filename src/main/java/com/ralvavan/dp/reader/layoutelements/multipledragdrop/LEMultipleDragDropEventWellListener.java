/*
 * Moves one item of a drag-and-drop element under the finger during a scroll gesture. beginGesture
 * picks the touched item and frees its place in the busy map. Each continueGesture shifts the item
 * by the finger's movement since the last point, keeps its bounds legal, and fires hover
 * collisions. endGesture applies the last move and fires the drop collision. The item and the last
 * point are shared between these calls, so they must come in that order.
 */
package com.ralvavan.dp.reader.layoutelements.multipledragdrop;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription.ZoneType;

/**
 * Drags the items of a drag-and-drop element: a scroll starting on an item takes it out of its
 * zone and moves it with the finger, inside the element; passing over a hoover zone runs that
 * pair's actions, and letting go on a drop zone drops it there.
 */
public class LEMultipleDragDropEventWellListener extends LayoutElementEventWellListener<LEMultipleDragDrop> {

    /**
     * Set from outside through setBlockGesture; checked both when the gesture is hit-tested and
     * when it begins.
     */
    private boolean _blockGesture;
    /**
     * The item being dragged, set by beginGesture and cleared by endGesture.
     */
    private LayoutElement<?> _dragItem;
    /**
     * The finger's last point, in screen pixels; null until the next move.
     */
    private Constants.Point _lastPoint;

    public LEMultipleDragDropEventWellListener(LEMultipleDragDrop layoutElement) {
        super(layoutElement);
    }

    /**
     * While blocked (items moving by themselves) no item can be taken.
     */
    public void setBlockGesture(boolean blockGesture) {
        _blockGesture = blockGesture;
    }

    /**
     * The page's scale changed, and the dragged item's bounds with it: the drag goes on from the
     * finger's next point.
     */
    public void setScaleDirty() {
        _lastPoint = null;
    }

    @Override
    public boolean isContainsGesture(Constants.Point screenPoint) {
        // The element takes the touch only when it has its item map and the point lands on one of
        // its items.
        return !_blockGesture && getLayoutElement().getLEMap() != null && getLayoutElement().findTouchedLE(screenPoint) != null;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        // Every scroll, whatever its direction, stays with this element once it has been accepted.
        return true;
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        // Only scrolls drag; taps and other gestures are left to others.
        if (_blockGesture || gestureType != ITouchEventWell.GestureType.Scroll) {
            return false;
        }
        String itemId = getLayoutElement().findTouchedLE(point);
        if (itemId == null) {
            return false;
        }
        _dragItem = getLayoutElement().getLEMap().get(itemId);
        _lastPoint = point;
        // The item leaves the zone it was in, so that zone counts as free while the item is
        // moving.
        getLayoutElement().removeInBusyMap(_dragItem);
        return true;
    }

    @Override
    public void continueGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        // After setScaleDirty, or before any point at all, the first move only records the point,
        // so the item does not jump by a distance measured at the old scale.
        if (_lastPoint != null) {
            Constants.Rect bounds = _dragItem.getBounds();
            // For example, with a last point of (100, 200) and a new one of (110, 195), the origin
            // moves by +10 in x and -5 in y.
            bounds.origin.x += point.x - _lastPoint.x;
            bounds.origin.y += point.y - _lastPoint.y;
            // The moved bounds are passed to setLegalBounds before updateBounds, so the view is
            // given the adjusted bounds.
            getLayoutElement().setLegalBounds(_dragItem);
            _dragItem.updateBounds();
            String zoneId = getLayoutElement().getActionZoneCollided(_dragItem, ZoneType.HOOVER);
            if (zoneId != null) {
                // This fires on every move while the item overlaps a hover zone, not just once on
                // entry.
                getLayoutElement().onCollisionDetection(_dragItem, zoneId);
            }
        }
        _lastPoint = point;
    }

    @Override
    public void endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        // The release point counts as a last move, so the drop test uses where the finger actually
        // let go.
        continueGesture(gestureType, gestureDirection, point);
        String zoneId = getLayoutElement().getActionZoneCollided(_dragItem, ZoneType.DROP);
        if (zoneId != null) {
            getLayoutElement().onCollisionDetection(_dragItem, zoneId);
        }
        // _lastPoint is kept here; the next beginGesture overwrites it.
        _dragItem = null;
    }
}
