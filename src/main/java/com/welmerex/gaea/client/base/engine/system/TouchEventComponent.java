/*
 * Turns a finished horizontal swipe into a link to the handler of the page area where it happened.
 * dispatchTouchEvent stores the down position and judges the swipe on up. onSwipe then picks the
 * header, footer or body handler through isIn and opens it through the page, returning true only
 * when a handler was run.
 */
package com.welmerex.gaea.client.base.engine.system;

import android.view.MotionEvent;

import com.welmerex.gaea.client.base.engine.view.HtmlPageViewAdapter;
import com.welmerex.gaea.client.base.engine.view.PoppageViewAdapter;
import com.welmerex.gaea.client.html.HtmlPage;
import com.welmerex.gaea.client.html.model.AttributeLink;
import com.welmerex.gaea.client.os.Global;

/**
 * Sees every touch of a page activity and runs the swipe handlers (onl2rscroll / onr2lscroll) of
 * the header, body or footer where a horizontal swipe happened.
 */
public class TouchEventComponent {

    private final HtmlPageViewAdapter adapter_;
    /**
     * Raw screen position of the last down event.
     */
    private float downX_, downY_;

    public TouchEventComponent(HtmlPageViewAdapter adapter) {
        adapter_ = adapter;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX_ = ev.getRawX();
            downY_ = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = ev.getRawX() - downX_;
            float dy = ev.getRawY() - downY_;
            // A swipe must move further than a fifth of the screen width or 60 px, whichever is
            // larger, and more than twice as far across as down. On a 480 px wide screen, dx 120
            // with dy 40 passes, while dx 90 does not.
            if (Math.abs(dx) > Math.max(Global.screenWidth_ / 5, 60) && Math.abs(dx) > 2 * Math.abs(dy)) {
                return onSwipe(dx > 0, adapter_ instanceof PoppageViewAdapter ? ev.getY() : ev.getRawY());
            }
        }
        return false;
    }

    private boolean onSwipe(boolean leftToRight, float y) {
        HtmlPage page = adapter_.getPage();
        // A locked page takes no swipes; PoppageViewAdapter unlocks its page at the end of
        // initView.
        if (page == null || page.pageLock) {
            return false;
        }
        String handler;
        if (isIn(0, y)) {
            handler = leftToRight ? adapter_.getOnl2rscroll_header() : adapter_.getOnr2lscroll_header();
        } else if (isIn(1, y)) {
            handler = leftToRight ? adapter_.getOnl2rscroll_footer() : adapter_.getOnr2lscroll_footer();
        } else if (isIn(5, y)) {
            handler = leftToRight ? adapter_.getOnl2rscroll_body() : adapter_.getOnr2lscroll_body();
        } else {
            return false;
        }
        if (handler == null || handler.trim().length() == 0) {
            return false;
        }
        // Opened as a blank-target link on the adapter's activity.
        page.handleLinkOpen(new AttributeLink(handler.trim(), AttributeLink.TARGET_BLANK), null, false,
                adapter_.getActivity());
        return true;
    }

    /** Whether y (window y for a pop page, screen y otherwise) lies in the area: 0 header, 1 footer, 5 body. */
    private boolean isIn(int area, float y) {
        // For a pop page the areas follow window position: the title bar (area 2) on top, then the
        // header, the footer at the bottom and the body between, with the ends excluded. With
        // height 600, title 40, header 60 and footer 50: header 40–100, body 100–550, footer
        // 550–600.
        if (adapter_ instanceof PoppageViewAdapter) {
            int h = ((PoppageViewAdapter) adapter_).getSize().height_;
            int top = adapter_.getAreaHeight(2) + adapter_.getAreaHeight(0);
            int bottom = h - adapter_.getAreaHeight(1);
            if (area == 0) {
                return y > adapter_.getAreaHeight(2) && y < top;
            }
            return area == 1 ? y > bottom && y < h : y > top && y < bottom;
        }
        if (area == 0) {
            return adapter_.isInHeader(y);
        }
        return area == 1 ? adapter_.isInFooter(y) : adapter_.isInBody(y);
    }
}
