/*
 * Picasso transformation that paints the source through a shader into a new bitmap of the same
 * size, shaped as a rounded rectangle.
 */
package com.obvalin.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the image's corners, with a radius of a tenth of its shorter
 * side.
 */
public class RoundedCornerTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // For a 400x300 image the radius is 300 / 10 = 30 px.
        float radius = Math.min(width, height) / 10f;
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;

        Bitmap rounded = Bitmap.createBitmap(width, height, config);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // The output is always a new bitmap, so the source is recycled, as Picasso expects when a
        // transformation returns a different bitmap.
        source.recycle();
        return rounded;
    }

    @Override
    public String key() {
        return "rounded_corner";
    }
}
