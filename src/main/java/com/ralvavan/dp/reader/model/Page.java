/*
 * Models one screen, with its fields filled through setters after construction, while add()
 * attaches layout elements that share the page's ReaderSettings. getBestLayout hands the
 * descriptions from setLayoutDescriptions to LayoutDescription for the choice. AnnotationsManager
 * finds pages by comparing getPageIndex with an annotation's page string and turns that string
 * into a one-based page number.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;

import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of an article: its files, size, place in the document and layout elements.
 */
public class Page {

    /**
     * Set this before calling add(): add() copies this reference into each element when it is
     * added, so calling setReaderSettings later does not reach elements that are already attached.
     */
    private ReaderSettings _readerSettings;
    /**
     * The list is empty by default, and then getBestLayout returns a fresh "default" description.
     * setLayoutDescriptions stores the given list itself, not a copy.
     */
    private List<LayoutDescription> _layoutDescriptions = new ArrayList<LayoutDescription>();
    private Layout _parentLayout;
    private String _parentArticleID;
    private String _index;
    private String _id;
    /**
     * A numeric string: AnnotationsManager matches annotation pages against it and parses it, so
     * "4" is shown as page 5.
     */
    private String _pageIndex;
    private int _indexInPDF = -1;
    /**
     * Null until setSize runs.
     */
    private Constants.Size _size;
    /**
     * -1 until set, for content mode and alignment alike.
     */
    private int _pageContentMode = -1;
    private int _alignmentPosition = -1;
    private String _previewFilePath;
    private String _thumbnailFilePath;
    private String _resourceName;
    private String _resourcesPath;
    private String _statTag;
    /**
     * Both start at 0 rather than -1, unlike the positions in Anchor, so an unset page reads as
     * the first page of the first article.
     */
    private int _articleIndex;
    private int _indexInArticle;
    private PagePositionLocation _location;
    private PageTransition _transition;
    private List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();
    private List<LEMarkerDescription> _markers = new ArrayList<LEMarkerDescription>();

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public void setReaderSettings(ReaderSettings readerSettings) {
        _readerSettings = readerSettings;
    }

    public void setLayoutDescriptions(List<LayoutDescription> layoutDescriptions) {
        _layoutDescriptions = layoutDescriptions;
    }

    /**
     * @return the document's layout best fitting the screen; never null
     */
    public LayoutDescription getBestLayout(Context context) {
        // This is never null because LayoutDescription.getBestLayout falls back to a new "default"
        // description when the list is empty.
        return LayoutDescription.getBestLayout(context, _layoutDescriptions);
    }

    public void setParentLayout(Layout parentLayout) {
        _parentLayout = parentLayout;
    }

    public void setParentArticleID(String parentArticleID) {
        _parentArticleID = parentArticleID;
    }

    /**
     * @return the "index" attribute as written in the document
     */
    public String getIndex() {
        return _index;
    }

    public void setIndex(String index) {
        _index = index;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * @return the page's running number in the whole document
     */
    public String getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(String pageIndex) {
        _pageIndex = pageIndex;
    }

    /**
     * @return -1: a magazine page is no page of a PDF
     */
    public int getIndexInPDF() {
        return _indexInPDF;
    }

    public Constants.Size getSize() {
        return _size;
    }

    public void setSize(Constants.Size size) {
        _size = size;
    }

    public int getPageContentMode() {
        return _pageContentMode;
    }

    public void setPageContentMode(int pageContentMode) {
        _pageContentMode = pageContentMode;
    }

    public int getAlignmentPosition() {
        return _alignmentPosition;
    }

    public void setAlignmentPosition(int alignmentPosition) {
        _alignmentPosition = alignmentPosition;
    }

    public String getPreviewFilePath() {
        return _previewFilePath;
    }

    public void setPreviewFilePath(String previewFilePath) {
        _previewFilePath = previewFilePath;
    }

    /**
     * @return the thumbnail file, or one file per sub-page joined by ';' for a spread
     */
    public String getThumbnailFilePath() {
        return _thumbnailFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        _thumbnailFilePath = thumbnailFilePath;
    }

    public void setResourceName(String resourceName) {
        _resourceName = resourceName;
    }

    /**
     * @return the folder (ending with a separator) the page's elements take their files from
     */
    public String getResourcesPath() {
        return _resourcesPath;
    }

    public void setResourcesPath(String resourcesPath) {
        _resourcesPath = resourcesPath;
    }

    public void setStatTag(String statTag) {
        _statTag = statTag;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public void setArticleIndex(int articleIndex) {
        _articleIndex = articleIndex;
    }

    public int getIndexInArticle() {
        return _indexInArticle;
    }

    public void setIndexInArticle(int indexInArticle) {
        _indexInArticle = indexInArticle;
    }

    public PagePositionLocation getLocation() {
        return _location;
    }

    public void setLocation(PagePositionLocation location) {
        _location = location;
    }

    public PageTransition getTransition() {
        return _transition;
    }

    public void setTransition(PageTransition transition) {
        _transition = transition;
    }

    /**
     * Adds an element; it shares the page's reader settings.
     */
    public void add(LayoutElementDescription layoutElement) {
        // This runs before the element is stored, so the element carries the page's current
        // settings, which are null if none were set yet.
        layoutElement.setReaderSettings(_readerSettings);
        _layoutElements.add(layoutElement);
    }

    public List<LayoutElementDescription> getLayoutElements() {
        // This returns the live list; elements added straight to it bypass add() and keep whatever
        // reader settings they had.
        return _layoutElements;
    }

    public void addMarker(LEMarkerDescription marker) {
        // Markers go to their own list, not to the layout elements, and receive no reader
        // settings.
        _markers.add(marker);
    }
}
