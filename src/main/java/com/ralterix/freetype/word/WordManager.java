package com.ralterix.freetype.word;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Renders text into a dot lattice with Android's own text drawing: the text is drawn at the given
 * height and every dot the glyphs ink becomes 1.
 */
public class WordManager {
    private static final WordManager instance = new WordManager();
    private final Paint paint = new Paint();

    private WordManager() {
    }

    public static WordManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
    }

    /**
     * Returns lattice[row][column] with rows rows and as many columns as the text is wide (at
     * least one). style is a Typeface style, 0 for normal.
     */
    public byte[][] stringToLattice(String text, int rows, int style) {
        paint.setTypeface(Typeface.defaultFromStyle(style));
        // The text size is scaled so that ascent to descent fills the rows.
        paint.setTextSize(rows);
        paint.setTextSize(rows * rows / (paint.descent() - paint.ascent()));
        int columns = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        Bitmap bitmap = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -paint.ascent(), paint);
        byte[][] lattice = new byte[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                lattice[row][column] = (byte) (Color.alpha(bitmap.getPixel(column, row)) >= 128 ? 1 : 0);
            }
        }
        return lattice;
    }
}
