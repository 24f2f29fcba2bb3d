/*
 * Each request's image is resolved to a local file path on a worker thread, and the views are
 * updated on the main thread. A cached file is reused as is; otherwise the image is downloaded to
 * a temporary file, moved to the cache path and then recorded in the cache database. A null path
 * marks a failure, and the view is still called with it.
 */
package com.welmerex.gaea.client.os.image;

import com.welmerex.gaea.client.core.conn.HttpReqInfo;
import com.welmerex.gaea.client.core.conn.PictureHttpManager;
import com.welmerex.gaea.client.html.view.ImgView;
import com.welmerex.gaea.client.manager.ImgCacheManager;
import com.welmerex.gaea.client.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches a page's http images through the gateway (PictureHttpManager) into the image cache
 * (EventObj.IMG_CACHEDIR + md5(url)), then shows each in its img control.
 */
public class ImageLoadTask extends UserTask<ArrayList<HttpReqInfo>, Void, HashMap<HttpReqInfo, String>> {

	@Override
	protected HashMap<HttpReqInfo, String> doInBackground(ArrayList<HttpReqInfo>... params) {
		HashMap<HttpReqInfo, String> done = new HashMap<HttpReqInfo, String>();
		for (HttpReqInfo info : params[0]) {
			String cache = ImgView.cachePath(info.picUrl);
			// An existing cache file means no download and no new database row.
			if (!new File(cache).exists()) {
				String tmp = PictureHttpManager.processHttpClientReq(info, 0, info.context);
				// A null download or a failed rename maps the request to null.
				if (tmp == null || !new File(tmp).renameTo(new File(cache))) {
					done.put(info, null);
					continue;
				}
				// The row is written only once the file is at its cache path.
				ImgCacheManager.getInstance().insertDataBase(Utils.md5(info.picUrl), cache);
			}
			done.put(info, cache);
		}
		return done;
	}

	@Override
	protected void onPostExecute(HashMap<HttpReqInfo, String> done) {
		for (HttpReqInfo info : done.keySet()) {
			if (info.spData_ instanceof ImgView)
				((ImgView) info.spData_).onImageLoaded(done.get(info));
			else if (info.listImageView != null && info.listImageView.imageView != null)
				info.listImageView.imageView.setSrc(done.get(info), info.listImageView);
		}
	}
}
