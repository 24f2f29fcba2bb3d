package com.welmerex.xpush.framework.util;

/**
 * Document ids are stored as zero-padded text so that ordering by doc_id follows the number.
 */
public class StringUtil {
	public static String formatDocId(long docId) {
		return String.format("%020d", docId);
	}

	/** Reads a padded or plain id; null, blank or bad text gives 0. */
	public static long parseDocId(String docId) {
		if (docId == null) {
			return 0;
		}
		try {
			return Long.parseLong(docId.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
