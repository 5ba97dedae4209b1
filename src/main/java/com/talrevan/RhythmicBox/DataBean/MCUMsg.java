/*
 * Mutable holder for six integer fields and two strings, device_name and version, each exposed
 * through a matching getter and setter. Setters store values unchecked, so any range the values
 * should keep is up to whoever fills the object; until set, the integers read 0 and the strings
 * read null.
 */
package com.talrevan.RhythmicBox.DataBean;

public class MCUMsg {
    /**
     * all_programe_number and used are independent ints here; nothing ties one to the other or
     * stops used from exceeding the total.
     */
    private int all_programe_number;
    private int used;
    /**
     * The three delay levels are raw ints with no range check.
     */
    private int gif_delay_level;
    private int picture_delay_level;
    private int font_delay_level;
    private int dir;

    private String device_name;
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getAll_programe_number() {
        return all_programe_number;
    }

    public void setAll_programe_number(int all_programe_number) {
        this.all_programe_number = all_programe_number;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getGif_delay_level() {
        return gif_delay_level;
    }

    public void setGif_delay_level(int gif_delay_level) {
        this.gif_delay_level = gif_delay_level;
    }

    public int getPicture_delay_level() {
        return picture_delay_level;
    }

    public void setPicture_delay_level(int picture_delay_level) {
        this.picture_delay_level = picture_delay_level;
    }

    public int getFont_delay_level() {
        return font_delay_level;
    }

    public void setFont_delay_level(int font_delay_level) {
        this.font_delay_level = font_delay_level;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }
}
