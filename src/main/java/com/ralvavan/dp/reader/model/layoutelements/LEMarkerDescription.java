/*
 * Description type of a marker element that carries nothing beyond the base description;
 * LEMarkerParser builds the marker's Anchor separately.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * An invisible element marking a place of the page; it makes an anchor.
 */
public class LEMarkerDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;
}
