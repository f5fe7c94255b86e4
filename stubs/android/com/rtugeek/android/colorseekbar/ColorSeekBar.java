/*
 * Stand-in for com.rtugeek.android.colorseekbar.ColorSeekBar, which no registry serves: only the
 * members the app calls, written from its callers. A colour bar (the hues) and an optional alpha bar,
 * each with a thumb that follows touches; every touch reports
 * onColorChangeListener(colorBarPosition, alphaBarPosition, color). Positions run from 0 to 100,
 * bar and thumb heights are in dp.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {
    private static final int MAX_POSITION = 100;

    private int colorBarPosition;
    private int alphaBarPosition = MAX_POSITION;
    private boolean showAlphaBar;
    private float barHeight;
    private float thumbHeight;
    private boolean movingAlphaBar;
    private OnColorChangeListener onColorChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = dp(2);
        thumbHeight = dp(16);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
    }

    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        requestLayout();
        invalidate();
    }

    public void setBarHeight(float dp) {
        barHeight = dp(dp);
        requestLayout();
        invalidate();
    }

    public void setThumbHeight(float dp) {
        thumbHeight = dp(dp);
        requestLayout();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // Height of one bar's row; the thumb shrinks to fit when the view is laid out smaller.
    private float rowHeight() {
        return getHeight() / (showAlphaBar ? 2f : 1f);
    }

    private float thumbSize() {
        return Math.min(thumbHeight, rowHeight());
    }

    private int rgb() {
        return Color.HSVToColor(new float[]{360f * colorBarPosition / MAX_POSITION, 1f, 1f});
    }

    private int color() {
        return (255 * alphaBarPosition / MAX_POSITION) << 24 | (rgb() & 0xFFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbHeight * (showAlphaBar ? 2 : 1));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = thumbSize() / 2;
        float right = getWidth() - thumbSize() / 2;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{60f * i, 1f, 1f});
        }
        drawBar(canvas, 0, new LinearGradient(left, 0, right, 0, hues, null, Shader.TileMode.CLAMP),
                colorBarPosition, rgb());
        if (showAlphaBar) {
            drawBar(canvas, rowHeight(), new LinearGradient(left, 0, right, 0, rgb() & 0xFFFFFF, rgb(),
                    Shader.TileMode.CLAMP), alphaBarPosition, color());
        }
    }

    private void drawBar(Canvas canvas, float top, Shader shader, int position, int thumbColor) {
        float left = thumbSize() / 2;
        float right = getWidth() - thumbSize() / 2;
        float centerY = top + rowHeight() / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        canvas.drawRect(left, centerY - barHeight / 2, right, centerY + barHeight / 2, paint);
        paint.setShader(null);
        paint.setColor(thumbColor);
        float x = left + (right - left) * position / MAX_POSITION;
        canvas.drawCircle(x, centerY, thumbSize() / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, centerY, thumbSize() / 2 - dp(1), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The bar under the finger when it goes down is the one that moves until it is lifted.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            movingAlphaBar = showAlphaBar && event.getY() > rowHeight();
        }
        int position = Math.round((event.getX() - thumbSize() / 2) / (getWidth() - thumbSize()) * MAX_POSITION);
        position = Math.max(0, Math.min(MAX_POSITION, position));
        if (movingAlphaBar) {
            alphaBarPosition = position;
        } else {
            colorBarPosition = position;
        }
        invalidate();
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChangeListener(colorBarPosition, alphaBarPosition, color());
        }
        return true;
    }
}
