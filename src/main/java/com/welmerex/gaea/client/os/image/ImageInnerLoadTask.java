package com.welmerex.gaea.client.os.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welmerex.gaea.client.core.conn.HttpReqInfo;
import com.welmerex.gaea.client.html.view.ImgView;
import com.welmerex.gaea.client.html.view.image.ImageViewE;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decodes local page images (HttpReqInfo.picUrl holds the file path) off the main thread and
 * shows each in its image view (listImageView, else the img control in spData_).
 */
public class ImageInnerLoadTask extends UserTask<ArrayList<HttpReqInfo>, Void, HashMap<HttpReqInfo, Bitmap>> {

	@Override
	protected HashMap<HttpReqInfo, Bitmap> doInBackground(ArrayList<HttpReqInfo>... params) {
		HashMap<HttpReqInfo, Bitmap> done = new HashMap<HttpReqInfo, Bitmap>();
		for (HttpReqInfo info : params[0]) {
			done.put(info, info.picUrl == null ? null : BitmapFactory.decodeFile(info.picUrl));
		}
		return done;
	}

	@Override
	protected void onPostExecute(HashMap<HttpReqInfo, Bitmap> done) {
		for (HttpReqInfo info : done.keySet()) {
			ImageViewE v = info.listImageView;
			if (v == null && info.spData_ instanceof ImgView && ((ImgView) info.spData_).androidView_ instanceof ImageViewE)
				v = (ImageViewE) ((ImgView) info.spData_).androidView_;
			if (v == null)
				continue;
			if (done.get(info) != null)
				v.setImageBitmap(done.get(info));
			else if (v.imageView != null)
				v.imageView.setSrc(null, v);
		}
	}
}
