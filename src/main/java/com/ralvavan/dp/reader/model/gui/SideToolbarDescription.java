package com.ralvavan.dp.reader.model.gui;

/**
 * The reader's side toolbar; a document with one opens the glasspane on the side toolbar group.
 */
public class SideToolbarDescription {
}
