package com.welmerex.gaea.client.html.view.image;

import android.content.Context;
import android.widget.ImageView;

import com.welmerex.gaea.client.html.view.ImgView;

/** The Android view of an img control; remembers its control, its source and a failed download. */
public class ImageViewE extends ImageView {

	public ImgView imageView;
	public String imageSrc;
	public boolean imageError;

	public ImageViewE(Context context) {
		super(context);
	}

	/** Shows the image at path (null shows the error image) through its control. */
	public void setSrc(String path) {
		imageView.setSrc(path, this);
	}
}
