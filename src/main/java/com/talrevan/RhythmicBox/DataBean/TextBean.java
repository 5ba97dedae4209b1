/*
 * The constructor fills all four labels at once, and each label can then be read or replaced on
 * its own through its getter and setter.
 */
package com.talrevan.RhythmicBox.DataBean;

/**
 * Text screen settings holder with no validation: the labels of the chosen size, type, effect and
 * speed.
 */
public class TextBean {
    private String size;
    private String type;
    private String eff;
    private String speed;

    /**
     * The arguments are stored in the order size, type, eff, speed. All four are strings, so
     * passing them in another order swaps the labels without any error.
     */
    public TextBean(String size, String type, String eff, String speed) {
        this.size = size;
        this.type = type;
        this.eff = eff;
        this.speed = speed;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEff() {
        return eff;
    }

    public void setEff(String eff) {
        this.eff = eff;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
