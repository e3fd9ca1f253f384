package com.ralvavan.dp.connection.education.model;

/**
 * The account's education (quiz) data, as the connection layer hands it to the kiosk kit.
 */
public class EducationData {
}
