/*
 * Plain mutable holder for an integer colorData and string colorMode, eff and width, each with a
 * getter and setter that store values as given; until set, colorData reads 0 and the strings read
 * null.
 */
package com.talrevan.RhythmicBox.DataBean;

public class FreqBean {
    private int colorData;
    private String colorMode;
    private String eff;

    private String width;

    public int getColorData() {
        return colorData;
    }

    public void setColorData(int colorData) {
        this.colorData = colorData;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public String getEff() {
        return eff;
    }

    public void setEff(String eff) {
        this.eff = eff;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
