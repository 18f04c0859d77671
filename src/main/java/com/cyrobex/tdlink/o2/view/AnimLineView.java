/*
 * Draws one fixed zigzag outline in a single stroked colour. The constructor builds the path once,
 * and onDraw strokes that same path on every pass.
 */
package com.cyrobex.tdlink.o2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class AnimLineView  extends View {
    /**
     *define path
     */
    Path mPath;
    Paint mPaint = new Paint();

    public AnimLineView(Context context) {
        super(context);
        this.mPaint.setColor(Color.parseColor("#4b80ab"));
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeWidth(5);

        //draw line with point
        this.mPath = new Path();
        // The shape repeats every 720 units: a rise from y 500 to 100 over 280 units, a flat run
        // of 80, a fall over 280 and another flat run of 80. These are raw pixel coordinates and
        // are not scaled by screen density.
        this.mPath.moveTo(0,500);
        this.mPath.lineTo(280,100);
        this.mPath.lineTo(360,100);
        this.mPath.lineTo(640,500);
        this.mPath.lineTo(720,500);
        this.mPath.lineTo(1000,100);
        this.mPath.lineTo(1080,100);
        this.mPath.lineTo(1360,500);
        this.mPath.lineTo(1440,500);

    }

    /**
     * Draw the path
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(this.mPath, this.mPaint);
    }

    /**
     * for responsive support
     */
    private int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int)(dp * getContext().getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * for responsive support
     */
    private float dp2pxFloat(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density + 0.5F;
    }
}
