package com.peltavel.downloader.utils;

import android.content.Context;

import com.peltavel.downloader.Constants;

import java.io.File;

public class FileHelper {
	/** Makes the loader's working folder, path under the app's files folder. */
	public static void initPath(Context ctx, String path) {
		File dir = new File(ctx.getFilesDir(), path);
		dir.mkdirs();
		Constants.USER_PATH = dir.getAbsolutePath() + "/";
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static boolean renamefile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/** The file's length, 0 when it does not exist. */
	public static long getFileSize(String path) {
		return new File(path).length();
	}
}
