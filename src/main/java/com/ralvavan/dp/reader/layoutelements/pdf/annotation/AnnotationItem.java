/*
 * Holds one annotation: its stored fields plus page data used only for display. The id is random,
 * and every change through edit or delete stamps a new modification time, which decides which of
 * two versions wins. Deleting only marks the item. The page number and preview path are transient
 * and are filled in through setPageInfo.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.UUID;

/**
 * One annotation of an issue as the AnnotationsManager keeps and synchronises it, and as the
 * annotation lists show it: with the number and the preview of its page. A deleted one is kept,
 * marked, so that the deletion reaches the server.
 */
public class AnnotationItem implements IAnnotation {

    /**
     * A random UUID given at creation, so each new item gets its own id without any shared
     * counter.
     */
    private String _id;
    private AnnotationTypeEnum _type;
    /**
     * The page's running index in the document.
     */
    private String _page;
    private String _text;
    private int _color;
    private String _title;
    private String _note;
    /**
     * When it was last changed, in ms: of two versions the later one is kept.
     */
    private long _modified;
    /**
     * Set only by delete, and never cleared in this class.
     */
    private boolean _deleted;

    /**
     * Being transient, these are not part of the serialized form; they stay 0 and null until
     * setPageInfo is called.
     */
    private transient int _pageNumber;
    private transient String _previewPath;

    public AnnotationItem(AnnotationTypeEnum type, String page, String text) {
        _id = UUID.randomUUID().toString();
        _type = type;
        _page = page;
        _text = text;
        // A new item starts with its creation time, so it already wins against any earlier
        // version.
        _modified = System.currentTimeMillis();
    }

    /**
     * @return this: the item is the annotation
     */
    public IAnnotation getAnnotation() {
        return this;
    }

    public String getId() {
        return _id;
    }

    public String getPage() {
        return _page;
    }

    public long getModified() {
        return _modified;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    /**
     * @return the page's number, from 1
     */
    public int getPageNumber() {
        return _pageNumber;
    }

    public String getPreviewPath() {
        return _previewPath;
    }

    public void setPageInfo(int pageNumber, String previewPath) {
        _pageNumber = pageNumber;
        _previewPath = previewPath;
    }

    public void edit(String title, String note) {
        _title = title;
        _note = note;
        // A new time stamp is needed so the later-wins rule sees the change as newer.
        _modified = System.currentTimeMillis();
    }

    public void delete() {
        _deleted = true;
        // The item stays in place with a fresh time stamp, so the deletion itself counts as the
        // newest version.
        _modified = System.currentTimeMillis();
    }

    @Override
    public String getText() {
        return _text;
    }

    @Override
    public int getColor() {
        // _color is never assigned in this class, so it returns 0 unless something else sets the
        // field.
        return _color;
    }

    @Override
    public AnnotationTypeEnum getType() {
        return _type;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getNote() {
        return _note;
    }
}
