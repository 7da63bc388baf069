/*
 * Compile-time debug switch, set to false.
 */
package com.ixdavex.mobilingua.utils;

public class AppConfig {
    public static final boolean DEBUG = false;
}
