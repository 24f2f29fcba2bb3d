package com.welmerex.gaea.client.html.view;

import com.welmerex.gaea.client.html.model.Element;

import java.util.ArrayList;

/**
 * menubar: its child items make the page's main menu (shown by DialogActivity); without items
 * the menu button runs the menubar's own onclick.
 */
public class MenuBarView extends View {

	/** One item of the main menu. */
	public static class MainMenuData {
		public String text_ = "";
		public String icon_ = "";
		public String onclick_ = "";
		public String target_ = "";
	}

	public MainMenuData onclick;

	public MenuBarView(Element pElem) {
		super(pElem);
		onclick = new MainMenuData();
		onclick.text_ = value_;
		onclick.onclick_ = getUrlPath(attr(219, attr(216, "")));
		onclick.target_ = target_;
	}

	/** The menu items, null when the menubar has none. */
	public ArrayList<MainMenuData> buildMenuData() {
		ArrayList<MainMenuData> list = new ArrayList<MainMenuData>();
		for (Element e : pElement_.getChildren()) {
			MainMenuData d = new MainMenuData();
			d.text_ = e.getAttributes().getAttribute_Str("text", e.getAttributes().getAttribute_Str("value", e.getText()));
			d.icon_ = e.getAttributes().getAttribute_Str("icon", e.getAttributes().getAttribute_Str("src", ""));
			if (d.icon_.length() > 0)
				d.icon_ = getLocalPath(d.icon_);
			d.onclick_ = getUrlPath(e.getAttributes().getAttribute_Str("onclick", e.getAttributes().getAttribute_Str("href", "")));
			d.target_ = e.getAttributes().getAttribute_Str("target", "");
			list.add(d);
		}
		return list.isEmpty() ? null : list;
	}
}
