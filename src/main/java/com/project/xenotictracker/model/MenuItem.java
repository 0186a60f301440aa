package com.project.xenotictracker.model;

/**
 * One row of MainActivity's drawer: its tag (what navigateTo does), the string ids of its title
 * and icon glyph, and its colour (a colour resource id or a colour value).
 */
public class MenuItem {

    private final String tag;
    private final int titleRes;
    private final int iconRes;
    private int colorRes;

    public MenuItem(String tag, int titleRes, int iconRes, int colorRes) {
        this.tag = tag;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    public String getTag() {
        return tag;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public void setColorRes(int colorRes) {
        this.colorRes = colorRes;
    }
}
