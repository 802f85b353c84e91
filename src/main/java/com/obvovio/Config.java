/*
 * Constant preference file names and key strings shared across the app's activities.
 */
package com.obvovio;

public class Config {
    public static final String SHARED_PREF_NAME = "process";
    public static final String SHARED_PREF_NAMELOG = "myloginapp";
    public static final String ID ="0";
    public static final String CNAME = "fupdate";
}
