package com.welmerex.gaea.client.base.engine.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * The bridge between a page and the activity that shows it.
 */
public interface ViewAdapter {

    /** Height of an area: 0 header, 1 footer, 2 title bar, 3 menubar, 5 body. */
    int getAreaHeight(int areaFlag);

    void setDeskTopTaskBarData();

    void setTitleAndBar(boolean isInit);

    void refreshAllView();

    void setState(short state);

    boolean isState(short state);

    void clean();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onConfigurationChanged(Configuration config);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
