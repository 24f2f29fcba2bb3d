package com.welmerex.gaea.client.html.view;

import android.content.Context;
import android.view.ViewGroup;

import com.welmerex.gaea.client.html.model.Element;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.html.view.listview.ListDataManager;
import com.welmerex.gaea.client.html.view.listview.ListViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * listview: rows are JSON objects (child id → attributes, see ListViewAdapter) shown through the
 * first div child as the row template; optional header and footer children.
 */
public class ListView extends BlockView {

	public android.view.View headerview;
	public android.view.View footerview;
	public boolean isHeaderShow = true;
	public boolean isFooterShow = true;
	public ListDataManager dataManager_ = new ListDataManager();
	public ListViewAdapter adapter_;
	private DivView template_;
	private BlockView header_, footer_;

	public ListView(Element pElem) {
		super(pElem);
	}

	@Override
	public void addChild(View child) {
		super.addChild(child);
		if (child.getTagType() == HtmlConst.TAG_HEADER && header_ == null)
			header_ = (BlockView) child;
		else if (child.getTagType() == HtmlConst.TAG_FOOTER && footer_ == null)
			footer_ = (BlockView) child;
		else if (child instanceof DivView && template_ == null)
			template_ = (DivView) child;
	}

	@Override
	public android.view.View getView(Context context) {
		final boolean fixedHeight = cssTable_.getStyleHeight(0) > 0;
		android.widget.ListView lv = new android.widget.ListView(context) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				// Inside the page's scroll view a list shows all its rows unless its height is set.
				if (!fixedHeight)
					heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
				super.onMeasure(widthSpec, heightSpec);
			}
		};
		headerview = header_ != null ? header_.getView(context) : null;
		footerview = footer_ != null ? footer_.getView(context) : null;
		// an adapter built before (e.g. for measuring) stays intact: its list view may still ask it for rows
		adapter_ = new ListViewAdapter(context, dataManager_);
		adapter_.list = this;
		adapter_.setDivView(template_);
		lv.setAdapter(adapter_);
		lv.setOnItemClickListener(adapter_);
		applyStyle(lv);
		return lv;
	}

	@Override
	protected int defaultWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/** Replaces the rows with a JSON array of row objects. */
	public void setItems(String json) throws JSONException {
		dataManager_.clear();
		JSONArray rows = new JSONArray(json);
		for (int i = 0; i < rows.length(); i++)
			dataManager_.add(rows.getJSONObject(i));
		dataManager_.notifyObservers();
	}

	public void addItem(String json, int position) throws JSONException {
		if (position < 0 || position >= dataManager_.size())
			dataManager_.add(new JSONObject(json));
		else
			dataManager_.add(new JSONObject(json), position);
		dataManager_.notifyObservers();
	}

	public void removeItem(int position) {
		dataManager_.remove(position);
		dataManager_.notifyObservers();
	}

	public void clear() {
		dataManager_.clear();
		dataManager_.notifyObservers();
	}

	public int getLastClickIndex() {
		return adapter_ != null ? adapter_.lastClickIndex : -1;
	}

	@Override
	public void release() {
		if (adapter_ != null)
			adapter_.release();
		adapter_ = null;
		dataManager_.clear();
		super.release();
	}
}
