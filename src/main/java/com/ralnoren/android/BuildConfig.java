package com.ralnoren.android;

public final class BuildConfig {

	public static final String FLAVOR = "uk";
	public static final String BUILD_TYPE = "release";
	public static final String APPLICATION_ID = "ukfree.jersey.tvguide";
	public static final String VERSION_NAME = "6.5.6";
	public static final int VERSION_CODE = 312;
	
	public static final boolean DEBUG = false;
}
