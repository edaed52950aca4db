/*
 * Draws a tab with rounded top corners and a square bottom edge, filled with a vertical three-stop
 * gradient that spreads the colours evenly. onBoundsChange rebuilds the shader to span the new top
 * and bottom, so draw only builds the path. Alpha and colour filter go onto the shared Paint and
 * trigger a redraw.
 */
package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The drawer handle: a tab with rounded top corners, filled top to bottom with the three colours.
 */
public class SliderShape extends Drawable {
    private static final int CORNER_RADIUS_DP = 8;

    private final int[] colors;
    private final float cornerRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SliderShape(int startColor, int centerColor, int endColor, Context context) {
        colors = new int[] { startColor, centerColor, endColor };
        // Converts the dp radius to pixels: at density 2.0, 8 dp becomes 16 px.
        cornerRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Caps the radius at half the shorter side so the corners fit inside the bounds. For
        // example, a 40x20 px tab with a 16 px radius gets 10 px.
        float r = Math.min(cornerRadius, Math.min(bounds.width(), bounds.height()) / 2f);
        // Rounded at the top only; the bottom edge sits on the drawer's content.
        Path path = new Path();
        path.addRoundRect(new RectF(bounds), new float[] { r, r, r, r, 0, 0, 0, 0 }, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
