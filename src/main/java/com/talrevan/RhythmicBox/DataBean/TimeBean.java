/*
 * Mutable holder for a string colorMode, an integer colorData and a string style, each with a
 * plain getter and setter; values are stored as given.
 */
package com.talrevan.RhythmicBox.DataBean;

public class TimeBean {
    private String colorMode;
    private int colorData;

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public int getColorData() {
        return colorData;
    }

    public void setColorData(int colorData) {
        this.colorData = colorData;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Declared after its accessors; field position does not affect them.
     */
    private String style;
}
