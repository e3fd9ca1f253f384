/*
 * Read-only view of one page annotation for the annotation lists: the marked text, an ARGB colour,
 * a type, a title and a note.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * An annotation of a page: what the annotation lists show of it.
 */
public interface IAnnotation {

    /**
     * @return the text of the page it marks, if any
     */
    String getText();

    /**
     * @return its colour, ARGB
     */
    int getColor();

    AnnotationTypeEnum getType();

    String getTitle();

    String getNote();
}
