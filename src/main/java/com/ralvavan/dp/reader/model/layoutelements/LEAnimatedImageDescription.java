/*
 * Image element description with nothing of its own; its file source comes from
 * LEImageDescription.
 */
package com.ralvavan.dp.reader.model.layoutelements;

/**
 * An animated image element.
 */
public class LEAnimatedImageDescription extends LEImageDescription {

    private static final long serialVersionUID = 1L;
}
