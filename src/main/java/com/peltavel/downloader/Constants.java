package com.peltavel.downloader;

public class Constants {
	/** The loader's working folder, set by FileHelper.initPath. */
	public static String USER_PATH = "";
}
