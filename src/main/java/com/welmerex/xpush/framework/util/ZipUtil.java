/*
 * Unpacks a zip archive onto disk one entry at a time, rebuilding its folder layout under a
 * destination folder and copying each file's bytes through one shared 8 KB buffer.
 */
package com.welmerex.xpush.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	/** Extracts every entry of the zip into destFolder, creating folders as needed. */
	public static void unZipFile(File zip, String destFolder) throws IOException {
		File dest = new File(destFolder);
		dest.mkdirs();
		InputStream in = new FileInputStream(zip);
		try {
			ZipInputStream zin = new ZipInputStream(in);
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// Entry names resolve against dest, so an entry "a/b.txt" lands at dest/a/b.txt.
				File out = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made here because an archive may list a file before its
				// folder entry, or without one.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry's bytes.
					while ((n = zin.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
