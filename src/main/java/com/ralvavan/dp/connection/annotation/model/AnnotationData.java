package com.ralvavan.dp.connection.annotation.model;

/**
 * The account's annotation data, as the connection layer hands it to the kiosk kit.
 */
public class AnnotationData {
}
