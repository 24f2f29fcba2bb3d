/*
 * Adds map operations to the control wrapper, each forwarded to the GmapView stored by setView.
 * setView must receive a GmapView, because the cast fails for any other view, and until it runs
 * the map methods have no view. Lists read from the map come back as script arrays of new GmapInfo
 * wrappers that share the map's info instances.
 */
package com.welmerex.gaea.client.html.js;

import com.welmerex.gaea.client.html.view.GmapView;
import com.welmerex.gaea.client.html.view.View;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script object of a map control (GmapView): markers are GmapInfo objects; nothing shows
 * until refresh(). search() answers through the function given to setCallback, after which
 * getSearchResult() holds the places found.
 */
public class JSGmapValue extends JSCtrlValue {

	private static final long serialVersionUID = -2716648372914450871L;
	private GmapView gmapView;

	@Override
	public String getClassName() {
		return "JSGmapValue";
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		// A null view passes the cast and leaves gmapView null.
		gmapView = (GmapView) view;
	}

	public void jsFunction_add(Object info) {
		// Values that are not GmapInfo are ignored. The marker's own info instance goes to the
		// map, so later script edits to it reach the map.
		if (info instanceof JSGmapInfo)
			gmapView.add(((JSGmapInfo) info).getGmapInfo());
	}

	public void jsFunction_remove(int index) {
		gmapView.remove(index);
	}

	public void jsFunction_removeAll() {
		gmapView.removeAll();
	}

	public void jsFunction_refresh() {
		gmapView.refresh();
	}

	public void jsFunction_setGmapCenter(double latitude, double longitude) {
		gmapView.setGmapCenter(latitude, longitude);
	}

	public void jsFunction_search(String city, String text) {
		gmapView.search(city, text);
	}

	public void jsFunction_setCallback(Object callback) {
		gmapView.setCallback(callback instanceof Function ? (Function) callback : null);
	}

	public Object jsFunction_getSearchResult() {
		// Returns a new script array on each call, built from the map's current results.
		return toArray(gmapView.getSearchResult());
	}

	public Object jsFunction_getGmapInfoList() {
		return toArray(gmapView.getGmapInfoList());
	}

	private Scriptable toArray(List<GmapView.GmapInfo> list) {
		Context cx = Context.getCurrentContext();
		Scriptable scope = ScriptableObject.getTopLevelScope(this);
		Object[] items = new Object[list.size()];
		for (int i = 0; i < items.length; i++) {
			// The wrapper is built from the registered "GmapInfo" class and then pointed at the
			// map's info instance.
			JSGmapInfo info = (JSGmapInfo) cx.newObject(scope, "GmapInfo");
			info.setGmapInfo(list.get(i));
			items[i] = info;
		}
		return cx.newArray(scope, items);
	}
}
