package com.welmerex.xpush.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {
	/** Deletes everything inside the folder and keeps the folder. */
	public static boolean cleanFolder(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return folder.isDirectory();
		}
		boolean ok = true;
		for (File f : files) {
			ok &= deleteFolder(f);
		}
		return ok;
	}

	/** Deletes a file or a folder with its content; true also when it does not exist. */
	public static boolean deleteFolder(File folder) {
		if (!folder.exists()) {
			return true;
		}
		if (folder.isDirectory() && !cleanFolder(folder)) {
			return false;
		}
		return folder.delete();
	}

	/** The whole file as UTF-8 text. */
	public static String readTextFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
