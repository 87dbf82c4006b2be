package com.dortevik.mobile.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

/**
 * Contains some utils for bitmap manipulation
 */
public class BitmapUtils {
    /**
     * Applies MULTIPLY blending mode for original bitmap
     *
     * @param activity host activity
     * @param bitmap   original bitmap
     * @param colorId  res id of color for multiplying
     * @return bitmap with applied blending mode
     */
    public static Bitmap applyBlendingModeForPicture(Activity activity, Bitmap bitmap, int colorId) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The tinted band is 2/5 of the height; for example a height of 100 gives 40 rows of tint.
        int bandHeight = height * 2 / 5;
        int[] colors = new int[width * bandHeight];
        // The tint colour is resolved once and fills every pixel of the top band.
        Arrays.fill(colors, 0, width * bandHeight, ContextCompat.getColor(activity, colorId));

        Bitmap colorBitmap = Bitmap.createBitmap(colors, width, bandHeight, config);
        Bitmap newBitmap = Bitmap.createBitmap(width, height, config);

        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        // The original is drawn first, then only the top band is multiplied with the colour; the
        // rest stays unchanged.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(colorBitmap, 0, 0, paint);

        return newBitmap;
    }
}
