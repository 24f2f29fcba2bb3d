/*
 * Builds a pop-up activity for one page of the active window. initView reads the page index and
 * first-load flag from the starting intent, sizes the window and the page's root block, and sets
 * up the title bar. It then calls refreshAllPopView to place the header, footer and body. The area
 * heights it sets (title bar 2, header 0, footer 1, body 5) are what TouchEventComponent reads to
 * find where a swipe fell. On a first load it also starts image loading and runs the page's inline
 * script and onload; openApp restarts pop pages with the flag false, which skips these steps.
 */
package com.welmerex.gaea.client.base.engine.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerex.gaea.client.base.AppActivityManager;
import com.welmerex.gaea.client.base.R;
import com.welmerex.gaea.client.core.event.EventManager;
import com.welmerex.gaea.client.core.event.Module;
import com.welmerex.gaea.client.core.view.WinManagerModule;
import com.welmerex.gaea.client.core.view.Window;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.HtmlConst;
import com.welmerex.gaea.client.html.view.BlockView;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.Size;

import java.util.ArrayList;

/**
 * Shows a page in a pop-up window (PopPageActivity, AlertActivity): no title bar or menubar, the
 * window sized by the html element's width/height attributes (default 90% × 60% of the screen).
 */
public class PoppageViewAdapter extends HtmlPageViewAdapter {

    /**
     * Window size chosen in initView; 0 × 0 until then.
     */
    private Size size_ = new Size(0, 0);

    public PoppageViewAdapter(Activity activity) {
        super(activity);
    }

    public Size getSize() {
        return size_;
    }

    @Override
    public void initView() {
        activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // The index of the page in the active window; without the extra it is -1 and nothing is
        // built.
        pageIndex = activity.getIntent().getIntExtra("pageIndex", -1);
        boolean firstLoad = activity.getIntent().getBooleanExtra("isfirstLoad", true);
        Module mod = EventManager.getInstance().getModule((short) 0);
        if (pageIndex < 0 || mod == null) {
            return;
        }
        Window win = ((WinManagerModule) mod).getActiveWindow();
        if (pageIndex >= win.getHtmlPages().size()) {
            return;
        }
        page = win.getHtmlPages().get(pageIndex);
        BlockView block = (BlockView) page.rootView_;
        if (block == null) {
            return;
        }
        // Pages without a pop size get 9/10 of the screen width and 6/10 of its height: a 480 ×
        // 800 screen gives 432 × 480.
        size_ = new Size(page.popWidth_ > 0 ? page.popWidth_ : Global.screenWidth_ * 9 / 10,
                page.popHeight_ > 0 ? page.popHeight_ : Global.screenHeight_ * 6 / 10);
        block.setVisableSize(new Size(size_.width_, size_.height_), activity);
        block.setSize(size_.width_, size_.height_, activity);

        activity.setContentView(R.layout.poppagelayout);
        // The activity window itself gets the same size, so the pop-up has that size on screen.
        activity.getWindow().setLayout(size_.width_, size_.height_);
        View titleBar = activity.findViewById(R.id.poppage_taskbar);
        if (page.isTitleShow && page.title_ != null) {
            ((TextView) activity.findViewById(R.id.pop_text)).setText(page.title_);
            titleBar.setVisibility(View.VISIBLE);
            // The title bar's layout height becomes area 2, taken as 0 when it is MATCH_PARENT or
            // WRAP_CONTENT, whose values are negative.
            setAreaHeight(2, Math.max(titleBar.getLayoutParams().height, 0));
        } else {
            titleBar.setVisibility(View.GONE);
            setAreaHeight(2, 0);
        }
        setAreaHeight(3, 0);
        if (firstLoad) {
            startToLoadImage(page.getImageRequest(page));
        }
        page.setContext(activity);
        bodyLayout = (RelativeLayout) activity.findViewById(R.id.bodylayout);
        headerLayout = (RelativeLayout) activity.findViewById(R.id.myheader);
        footerLayout = (RelativeLayout) activity.findViewById(R.id.myfooter);
        refreshAllPopView();

        AppActivityManager.addActivity(activity);
        if (firstLoad) {
            page.runInlineScript();
            if (!"".equals(page.onload_)) {
                page.onLoad();
            }
        }
        // Unlocking here lets TouchEventComponent act on swipes once the page is built.
        page.pageLock = false;
    }

    /** Lays the header, footer and body of the page into the pop window. */
    public void refreshAllPopView() {
        // A first pass reads the header and footer heights and every area's swipe handlers, so the
        // body height is known before anything is laid out.
        BlockView root = (BlockView) page.rootView_;
        if (root == null) {
            return;
        }
        headerLayout.removeAllViews();
        footerLayout.removeAllViews();
        bodyLayout.removeAllViews();
        ArrayList<com.welmerex.gaea.client.html.view.View> vs = root.childViews_;
        for (com.welmerex.gaea.client.html.view.View vt : vs) {
            String l2r = vt.getAttributes().getAttribute_Str("onl2rscroll", "");
            String r2l = vt.getAttributes().getAttribute_Str("onr2lscroll", "");
            if (vt.getTagType() == HtmlConst.TAG_HEADER) {
                setAreaHeight(0, ((BlockView) vt).contentSize_.height_);
                onl2rscroll_header = l2r;
                onr2lscroll_header = r2l;
            } else if (vt.getTagType() == HtmlConst.TAG_FOOTER) {
                setAreaHeight(1, ((BlockView) vt).contentSize_.height_);
                onl2rscroll_footer = l2r;
                onr2lscroll_footer = r2l;
            } else if (vt.getTagType() == HtmlConst.TAG_BODY) {
                onl2rscroll_body = l2r;
                onr2lscroll_body = r2l;
            }
        }
        // The body gets what the title bar, header and footer leave: a height of 480 with 40, 60
        // and 50 leaves 330.
        int bodyHeight = size_.height_ - getAreaHeight(2) - getAreaHeight(0) - getAreaHeight(1);
        setAreaHeight(5, bodyHeight);
        for (com.welmerex.gaea.client.html.view.View vt : vs) {
            int tag = vt.getTagType();
            // Children other than the header, footer and body are not shown.
            if (tag != HtmlConst.TAG_HEADER && tag != HtmlConst.TAG_FOOTER && tag != HtmlConst.TAG_BODY) {
                continue;
            }
            View w = vt.getView(activity);
            if (w == null) {
                continue;
            }
            // The header and footer use their content heights; the body gets at least the space
            // left but grows to its content height, which is also stored as WholeBodyH.
            int h = tag == HtmlConst.TAG_HEADER ? getAreaHeight(0) : tag == HtmlConst.TAG_FOOTER ? getAreaHeight(1)
                    : Math.max(bodyHeight, ((BlockView) vt).contentSize_.height_);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            if (tag == HtmlConst.TAG_HEADER) {
                headerLayout.addView(w, lp);
            } else if (tag == HtmlConst.TAG_FOOTER) {
                footerLayout.addView(w, lp);
            } else {
                bodyView = (BlockView) vt;
                bodyLayout.addView(w, lp);
                page.WholeBodyH = h;
            }
        }
    }

    @Override
    public void refreshAllView() {
        // Callers that refresh this adapter get the pop-window layout instead of the full-page
        // one.
        refreshAllPopView();
    }
}
