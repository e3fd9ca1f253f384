package com.ralvavan.dp.reader.model.gui;

/**
 * Base of the descriptions of the bar that browses the document's pages.
 */
public class BrowseBarDescription {
}
