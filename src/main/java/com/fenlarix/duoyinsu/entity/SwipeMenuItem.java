/*
 * Holds the look of one swipe-menu button, which SwipeMenuListView turns into a TextView with
 * these values.
 */
package com.fenlarix.duoyinsu.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: its width in pixels, background, title, title colour and title size
 * in sp.
 */
public class SwipeMenuItem {
    /**
     * Kept only to resolve the resource id given to setBackground(int).
     */
    private final Context context;
    private Drawable background;
    private int width;
    private String title;
    private int titleColor;
    private int titleSize;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /**
     * Takes a drawable or colour resource id.
     */
    public void setBackground(int resId) {
        this.background = context.getResources().getDrawable(resId);
    }

    public Drawable getBackground() {
        return background;
    }

    /**
     * In pixels. SwipeMenuListView uses it as the button's layout width and adds it into the row's
     * menu width, so the default 0 takes no space.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A colour value, not a resource id, since it is passed straight to setTextColor.
     */
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    /**
     * Passed to TextView.setTextSize, so it is read as sp.
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleSize() {
        return titleSize;
    }
}
