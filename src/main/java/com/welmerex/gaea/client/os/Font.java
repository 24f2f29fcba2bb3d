package com.welmerex.gaea.client.os;

/** Text sizes in sp. */
public class Font {
    public static final int FONT_NORMAL = 14;
}
