/*
 * Shows circular progress by compositing two drawable resources into an offscreen bitmap and
 * displaying the result. A filled pie wedge sized by mSweepAngle is drawn first, then the base
 * bitmap and the overlay bitmap are blended against it. setPercentage turns a percentage into
 * degrees and rebuilds the image, and each updateView call replaces the displayed bitmap.
 */
package com.cyrobex.tdlink.o2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.cyrobex.tdlink.o2.R;

public class CircleProgressBarImageView extends AppCompatImageView {

    private int mSweepAngle = 20;

    public CircleProgressBarImageView(Context context) {
        super(context);
    }

    public CircleProgressBarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor builds the image at creation; the other two leave the view blank until
     * setPercentage or updateView is called.
     */
    public CircleProgressBarImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        updateView();
    }

    public void setPercentage(int percentage) {
        // 360 : 100
        mSweepAngle = (360 * percentage) / 100;
        updateView();
    }

    public void updateView() {
        Bitmap outPutBitmap = null;
        Bitmap overLayerBitmap = null;
        Bitmap alphaBitmap = null;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        overLayerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.circle_icon_light);
        alphaBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.circle_bar_bg);

        // 建立一個空的BItMap
        outPutBitmap = Bitmap.createBitmap(alphaBitmap.getWidth(), alphaBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        // 在新建立的BItMap上畫圖
        Canvas canvas = new Canvas(outPutBitmap);

        // The wedge starts at 0 degrees (the 3 o'clock position) and sweeps clockwise; with
        // useCenter true it is filled as a pie slice, and its pixels are the destination for the
        // blend modes below.
        canvas.drawArc(new RectF(0, 0, alphaBitmap.getWidth(), alphaBitmap.getHeight()),0, mSweepAngle, true, paint);


        // SRC_OUT keeps the grey base only outside the wedge and clears the wedge area.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(alphaBitmap, 0, 0, paint);

        // With DST_ATOP the result takes the overlay's alpha. The overlay shows through where the
        // canvas is still transparent, and the existing pixels stay on top where they are opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawBitmap(overLayerBitmap, 0, 0, paint);

        setImageBitmap(outPutBitmap);
    }

}
