package com.welmerex.gaea.client.os;

/** A width and a height in pixels, mutable. */
public class Size {
    public int width_;
    public int height_;

    public Size(int width, int height) {
        width_ = width;
        height_ = height;
    }
}
