package top.defaults.colorpicker;

/**
 * Stand-in for the colour picker library's listener (the library is not served): told the colour
 * that ColorPickerView picked, and whether a touch picked it.
 */
public interface ColorObserver {
    void onColor(int color, boolean fromUser);
}
