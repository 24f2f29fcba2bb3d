package com.welmerex.xpush.manager;

import com.welmerex.gaea.client.os.Global;

import java.io.File;

/** Tells whether the push files' storage (under Global.getFileRootPath()) can be used. */
public class EnvMng {

	public EnvMng() {
	}

	public boolean isSdcardAvaible() {
		File root = new File(Global.getFileRootPath());
		if (!root.exists()) {
			root.mkdirs();
		}
		return root.isDirectory() && root.canWrite();
	}
}
