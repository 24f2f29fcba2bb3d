/*
 * Shows a list of menu items with no title bar, using items the page handed over through
 * ParamStack, and opens the picked item's link on that page. The pops must match the push order:
 * the page comes off first, then the item list, and anything that is not an ArrayList leaves the
 * list empty. Each row shows the item text, with an icon loaded from the page's local files when
 * one is named. A tap finishes this activity and, when onclick is not blank, asks the page to open
 * the link.
 */
package com.welmerex.gaea.client.html.activity;

import android.app.Activity;
import android.os.Bundle;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerex.gaea.client.R;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.html.view.MenuBarView;
import com.welmerex.gaea.client.util.ParamStack;
import com.welmerex.gaea.client.util.Utils;

import java.util.ArrayList;

/**
 * The page's main menu: the menubar items that the page pushed on ParamStack (its menu data,
 * then itself) with their icons; a tap opens the item's link from that page.
 */
public class DialogActivity extends Activity {

    private HtmlPage page;
    /**
     * Starts empty, so a missing or wrong ParamStack object gives an empty menu instead of a null
     * list.
     */
    private ArrayList<MenuBarView.MainMenuData> items = new ArrayList<MenuBarView.MainMenuData>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        page = ParamStack.popPage();
        Object data = ParamStack.popObj();
        if (data instanceof ArrayList) {
            items = (ArrayList<MenuBarView.MainMenuData>) data;
        }
        // texts matches items index for index; getView and onItemClick rely on this to find the
        // item of a row.
        ArrayList<String> texts = new ArrayList<String>();
        for (MenuBarView.MainMenuData item : items) {
            texts.add(item.text_);
        }
        ListView list = new ListView(this);
        list.setBackgroundResource(R.drawable.menu_popup);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                String icon = items.get(position).icon_;
                // No icon is loaded when the name is null or empty or no page was popped; a path
                // that fails to decode also gives null, and the row then has no image.
                Drawable d = icon == null || icon.length() == 0 || page == null ? null
                        : Drawable.createFromPath(page.resolveLocalPath(icon, page.appid_));
                if (d != null) {
                    // A compound drawable needs explicit bounds, so the icon is drawn at its
                    // intrinsic size.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
                // Passing null here also clears an icon left on a recycled row view.
                text.setCompoundDrawables(d, null, null, null);
                text.setCompoundDrawablePadding(8);
                return text;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuBarView.MainMenuData item = items.get(position);
                // finish runs before the link opens. The link opens with the page's own activity
                // when its context is one, and with this activity otherwise.
                finish();
                if (page != null && item.onclick_ != null && item.onclick_.trim().length() > 0) {
                    // The item's target and trimmed onclick text become a link; when the result is
                    // null, nothing opens.
                    AttributeLink link = Utils.linkHref(item.target_, item.onclick_.trim());
                    if (link != null) {
                        page.handleLinkOpen(link, null, false,
                                page.context instanceof Activity ? (Activity) page.context : DialogActivity.this);
                    }
                }
            }
        });
        setContentView(list);
    }
}
