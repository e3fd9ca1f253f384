/*
 * Describes a background taken from one PDF page: a FileSource naming the file and a page index
 * counted from 0. Setters fill both in after construction.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A page background drawn from one page of a PDF file.
 */
public class LEBackgroundPDFDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    private FileSource _fileSource;
    /**
     * Stays 0 until setPageIndex runs, and no check is made against the file's page count.
     */
    private int _pageIndex;

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }

    /**
     * @return the page of the file, from 0
     */
    public int getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        _pageIndex = pageIndex;
    }
}
