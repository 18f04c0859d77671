/*
 * Draws a round progress ring as a custom View. Setters change the colour, ring width, text flag
 * or progress and call invalidate, and onDraw lays out the largest square that fits inside the
 * padding. It then draws the arc and, optionally, the percentage using two paints and one
 * rectangle that are reused on every draw.
 */
package com.cyrobex.tdlink.o2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Ring-shaped progress indicator. The arc starts at 12 o'clock and runs clockwise over
 * progress percent of the circle; the percentage can be written in the middle.
 */
public class CircularProgressBar extends View {

    /** 0..100; values outside are clamped. */
    private int mProgress = 0;
    private int mProgressColor = Color.WHITE;
    private int mProgressWidth = 10;
    private boolean mShowProgressText = true;

    /**
     * The paints and the rectangle are allocated once and reconfigured in onDraw, so drawing
     * creates no objects except the percentage string.
     */
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public CircularProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        // A round cap makes both ends of the arc rounded, so even a small progress value shows a
        // dot.
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    /** Width of the ring in pixels. */
    public void setProgressWidth(int width) {
        mProgressWidth = width;
        invalidate();
    }

    public void showProgressText(boolean show) {
        mShowProgressText = show;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc's path, so the oval is inset by half the stroke width
        // to keep the ring inside the square.
        float half = mProgressWidth / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn when the content square is no larger than the ring width, because the
        // inset oval would have zero or negative size.
        if (size <= mProgressWidth) {
            return;
        }
        // This centres the square in the content area. Example: 300x200 with no padding gives size
        // 200, left 50 and top 0, and a 10 px ring gives the oval (55,5,245,195).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mArcRect.set(left + half, top + half, left + size - half, top + size - half);

        mArcPaint.setColor(mProgressColor);
        mArcPaint.setStrokeWidth(mProgressWidth);
        // -90 degrees is 12 o'clock and positive sweeps run clockwise: 25 % sweeps 90 degrees and
        // ends at 3 o'clock.
        canvas.drawArc(mArcRect, -90f, 360f * mProgress / 100f, false, mArcPaint);

        if (mShowProgressText) {
            mTextPaint.setColor(mProgressColor);
            // The text height scales with the ring: a 200 px square gives 40 px text.
            mTextPaint.setTextSize(size / 5f);
            // ascent is negative and descent is positive, so subtracting half their sum moves the
            // baseline down until the glyph box is centred on the oval's middle.
            float baseline = mArcRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mProgress + "%", mArcRect.centerX(), baseline, mTextPaint);
        }
    }
}
