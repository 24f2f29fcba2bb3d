/*
 * Gives scripts properties over one GmapView.GmapInfo. Each getter and setter reads or writes a
 * field of the wrapped info directly, so whatever else holds that same info sees the changes. A
 * new instance owns a fresh, empty info, and setGmapInfo points the wrapper at an existing one;
 * this is how the map hands its markers to scripts.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.html.view.GmapView;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class "GmapInfo": one map marker. A script makes one with new GmapInfo(), fills it and
 * hands it to the map's add(); a bubble's callback receives the tapped marker as one.
 */
public class JSGmapInfo extends ScriptableObject {

	private static final long serialVersionUID = 6510437216805519522L;
	/**
	 * Starts as a new empty info, so a marker made by a script can be filled in before it is
	 * added.
	 */
	private GmapView.GmapInfo info = new GmapView.GmapInfo();

	public JSGmapInfo() {
	}

	@Override
	public String getClassName() {
		return "GmapInfo";
	}

	public void setGmapInfo(GmapView.GmapInfo info) {
		// The wrapper takes the given info itself, so script edits afterwards change that
		// instance.
		this.info = info;
	}

	public GmapView.GmapInfo getGmapInfo() {
		return info;
	}

	public String jsGet_name() {
		return info.storeName;
	}

	public void jsSet_name(String name) {
		info.storeName = name;
	}

	public String jsGet_description() {
		return info.description;
	}

	public void jsSet_description(String description) {
		info.description = description;
	}

	public double jsGet_longitude() {
		return info.longitude;
	}

	public void jsSet_longitude(double longitude) {
		info.longitude = longitude;
	}

	public double jsGet_latitude() {
		return info.latitude;
	}

	public void jsSet_latitude(double latitude) {
		info.latitude = latitude;
	}

	public boolean jsGet_isshow() {
		return info.isshow;
	}

	public void jsSet_isshow(boolean isshow) {
		info.isshow = isshow;
	}

	public String jsGet_imgpath() {
		return info.getImgPath();
	}

	public void jsSet_imgpath(String path) {
		info.setImgPath(path);
	}

	public Object jsGet_callback() {
		return info.callback;
	}

	public void jsSet_callback(Object callback) {
		// A value that is not a function clears the callback.
		info.callback = callback instanceof Function ? (Function) callback : null;
	}
}
