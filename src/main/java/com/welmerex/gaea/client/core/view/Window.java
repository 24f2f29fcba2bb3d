/*
 * Holds one app's pages as a stack whose last element is the active page, plus a per-window image
 * cache. addPage links each page back to this window through pWindow_, and WinManagerModule reads
 * that link to decide whether a new page shares the window or gets another one.
 */
package com.welmerex.gaea.client.core.view;

import com.welmerex.gaea.client.base.engine.cache.PageBasedCache;
import com.welmerex.gaea.client.html.HtmlPage;

import java.util.ArrayList;

/**
 * One running app: its stack of pages (the last is active) and its image cache.
 */
public class Window {

    public String appId_;
    public ArrayList<HtmlPage> htmlPages_ = new ArrayList<HtmlPage>();
    public boolean supportLand;
    private PageBasedCache cache_ = new PageBasedCache(30);

    public Window(String appId) {
        appId_ = appId;
    }

    public ArrayList<HtmlPage> getHtmlPages() {
        return htmlPages_;
    }

    public HtmlPage getActivePage() {
        return htmlPages_.isEmpty() ? null : htmlPages_.get(htmlPages_.size() - 1);
    }

    public HtmlPage getFirstPage() {
        return htmlPages_.isEmpty() ? null : htmlPages_.get(0);
    }

    public int getActivePageIndex() {
        // Returns -1 for an empty window, matching the null that getActivePage returns.
        return htmlPages_.size() - 1;
    }

    public void addPage(HtmlPage page) {
        // The back link is set before the page enters the list, so every listed page already
        // points at its window.
        page.pWindow_ = this;
        htmlPages_.add(page);
    }

    public void removePage(HtmlPage page) {
        htmlPages_.remove(page);
    }

    public PageBasedCache getCache() {
        return cache_;
    }
}
