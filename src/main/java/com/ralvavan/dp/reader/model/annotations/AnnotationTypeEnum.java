/*
 * AnnotationsManager treats BOOKMARK separately and returns every other kind along with the notes.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * The kinds of annotation: a marked text (highlighted, underlined, crossed out), a bookmark of a
 * page, a note on a page.
 */
public enum AnnotationTypeEnum {
    HIGHLIGHT,
    UNDERLINE,
    CROSS_OUT,
    BOOKMARK,
    NOTE
}
