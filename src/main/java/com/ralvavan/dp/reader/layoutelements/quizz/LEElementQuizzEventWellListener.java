/*
 * Passes touch gestures to the quiz element. Scrolls are never claimed, and of the gestures the
 * base listener accepts, only a confirmed single tap is kept as handled, which calls
 * onLayoutElementClick to open the choice popup or the keyboard.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

public class LEElementQuizzEventWellListener extends LayoutElementEventWellListener<LEElementQuizz> {


    public LEElementQuizzEventWellListener(LEElementQuizz layoutElement) {
        super(layoutElement);

    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        // Returns false for every scroll, whatever its type or direction.
        return false;
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        boolean gestureHandled = super.beginGesture(gestureType, gestureDirection, point);
        if (gestureHandled) {
            // A gesture the base accepts is still reported as unhandled unless it is a confirmed
            // single tap.
            gestureHandled = false;
            if (gestureType == ITouchEventWell.GestureType.SingleTapUpConfirmed) {
                getLayoutElement().onLayoutElementClick();
                gestureHandled = true;
            }
        }

        return gestureHandled;
    }

}
