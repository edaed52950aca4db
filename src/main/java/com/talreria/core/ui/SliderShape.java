package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SliderShape extends Drawable {

    public SliderShape(int startColor, int centerColor, int endColor, Context context) {
        // SKELETON
    }

    @Override
    public void draw(Canvas canvas) {
        // SKELETON
    }

    @Override
    public void setAlpha(int alpha) {
        // SKELETON
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // SKELETON
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT; // SKELETON
    }
}
