package com.ralvavan.dp.reader.engine;

/**
 * The reader's gesture source (see EventWellLayout). A pager given one knows the page change came
 * from a gesture.
 */
public interface ITouchEventWell {

    enum GestureType {
        SingleTapUpConfirmed, Scroll
    }

    enum GestureDirection {
        NONE, LEFT, RIGHT, UP, DOWN
    }
}
