/*
 * Holds one mutable global flag, false by default, that switches logging on or off.
 */
package com.ralvavan.utils;

public class Debug {

    public static boolean LOGENABLED = false;
}
