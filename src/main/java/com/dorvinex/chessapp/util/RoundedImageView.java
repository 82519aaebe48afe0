/*
 * Clips the image to a centred circle whose diameter is the view's shorter side, so a 200×100 view
 * shows a 100-pixel disc.
 */
package com.dorvinex.chessapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view drawn clipped to a circle (player pictures).
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path clip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reused on every draw, so it must be reset first. Otherwise circles from
        // earlier sizes would pile up in the clip.
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
