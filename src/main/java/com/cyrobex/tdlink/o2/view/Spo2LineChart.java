/*
 * Draws a live trace as one stroked path that is rebuilt on each onDraw. In BHRV_MODE the path
 * comes from MeterConnectionService.RR_IntervalAry through drawRR; in every other mode it comes
 * from the static SpO2 buffers in BLEValueUtils through drawWave. Both builders keep state between
 * frames in point_num_old and draw_X_old, so they assume they run once per redraw. start() runs
 * HistogramAnimation, whose frames call invalidate and so force repeated redraws.
 */
package com.cyrobex.tdlink.o2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.model.ChartPoint;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Spo2LineChart extends View {
    //region Field
    private final int[] arrNum = {1, 4, 3, 6, 8, 10, 2};
    /**
     * ScrHeight:屏幕高度，ScrWidth屏幕寬帶
     */
    private int ScrHeight, ScrWidth;
    /**
     * 圓環畫筆
     */
    private Paint[] arrPaintArc;
    /**
     * 宣告Paint
     */
    private Paint PaintText = null;
    private Paint paint = null;
    /**
     * Hash Map 用來儲存資料
     */
    private HashMap<String, Object> mMap = new HashMap();
    /**
     * kWh_max 總值
     * kWh_High 目前測量完成的數值
     */
    private float kWh_max = 0;
    private float kWh_High = 0;
    private float unitHigh = 0;
    /**
     * 各個元素對應的顏色
     */
    final int[] colors = {Color.parseColor("#ffffff"), Color.parseColor("#ffffff"), Color.parseColor("#ffffff"), Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
    final float[] arrPer = {20, 30, 10, 40};
    private HistogramAnimation ani = new HistogramAnimation();
    private int flag;
    int x, y;
    int preX, preY;


    /**
     * polyline chart.
     */
    private int DRAW_X_MAX = 1000;
    private int MAX_BUFFSIZE = 2000; //最大資料筆數
    private android.graphics.Path line_path;
    private Bitmap mBitmap;
    private float draw_originX = 10f;
    private float draw_originY = 10f;

    /**
     * point_num_old is the sample count seen on the previous frame. draw_X_old is the sweep
     * cursor, kept in 0 to DRAW_X_MAX-1, where the newest sample ended.
     */
    int point_num_old = 0;
    int draw_X_old = 0;
    long startTime = System.currentTimeMillis();

    private boolean isTestMode = true;

    private TDLinkEnum.MeasurementMode selectMode;
    //endregion

    //region Initial
    public Spo2LineChart(Context context, TDLinkEnum.MeasurementMode measurementMode) {
        super(context);
        postInvalidate();
        DisplayMetrics DM = getResources().getDisplayMetrics();
        ScrHeight = DM.heightPixels;
        ScrWidth = DM.widthPixels;

        BlurMaskFilter filter = new BlurMaskFilter(1, BlurMaskFilter.Blur.INNER);
        //波圖的顏色
        arrPaintArc = new Paint[5];
        this.getResources();
        for (int i = 0; i < 5; ++i) {
            arrPaintArc[i] = new Paint();
            arrPaintArc[i].setColor(colors[i]);
            arrPaintArc[i].setStyle(Paint.Style.FILL);
            arrPaintArc[i].setStrokeWidth(4);
            arrPaintArc[i].setMaskFilter(filter);
        }
        // 宣告Paint
        PaintText = new Paint();
        PaintText.setColor(Color.BLUE);
        PaintText.setTextSize(30);
        PaintText.setTypeface(Typeface.DEFAULT_BOLD);

        selectMode = measurementMode;
        // DEBUG_MODE and ENGINEER_MODE clear isTestMode, which makes drawWave duplicate samples in
        // pairs; every other mode copies samples one for one.
        if (selectMode == TDLinkEnum.MeasurementMode.DEBUG_MODE || selectMode == TDLinkEnum.MeasurementMode.ENGINEER_MODE) {
            isTestMode = false;
        } else {
            isTestMode = true;
        }
    }
    //endregion

    //region Draw Chart
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //region 設置brush
        canvas.drawColor(Color.parseColor("#00000000"));
        long lastTime = System.currentTimeMillis();
        long tick_Span = lastTime - startTime;

        arrPaintArc[0].setTextSize(25);
        arrPaintArc[3].setTextSize(25);
        arrPaintArc[0].setStyle(Paint.Style.STROKE);
        //endregion

        int R = ScrHeight / 3;
        int r = ScrHeight / 3;
        kWh_High = 100.0f;
        //460 為表單高度
        unitHigh = 460.0f / 100.0f;

        // Exceptions are logged and swallowed. If one is thrown before line_path is replaced, the
        // previous frame's path is drawn again.
        try {
            if (selectMode == TDLinkEnum.MeasurementMode.BHRV_MODE) {
                drawRR();
            } else {
                drawWave();
            }
        } catch (Exception e) {
            Log.e("MYAPP", Log.getStackTraceString(e));
        }
        // line_path stays null until a builder first gets past its empty-data return, so nothing
        // is drawn before data arrives.
        if (line_path != null) {
            canvas.drawPath(line_path, arrPaintArc[0]);
        }
    }
    //endregion

    private int dp2px(int dp) {
        float density = this.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    private float dp2pxFloat(float dp) {
        float density = this.getContext().getResources().getDisplayMetrics().density;
        return dp * density + 0.5F;
    }

    /**
     * Each animation step sets preX from interpolatedTime and calls invalidate, which makes onDraw
     * rebuild the chart for the whole length of the animation.
     */
    private class HistogramAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime < 5.0F) {
                preX = (int) ((float) (getWidth() - dp2px(30)) * interpolatedTime);
                invalidate();
            } else {
                preX = getWidth();
                invalidate();
            }
        }
    }

    public void start() {
        startAnimation(ani);
    }


    /**
     * path.
     */
    private void drawWave() {
        int time_span = BLEValueUtils.SpO2_Point_Count; //current
        // The local arrays are one longer than the count, so the paired k + 1 writes below stay in
        // bounds when the count is odd: a count of 5 writes index 5 into an array of length 6.
        int arrayLen = time_span + 1;
        long[] IR_data = new long[arrayLen];
        long[] R_data = new long[arrayLen];
        long[] IR_mem = BLEValueUtils.SpO2_IR_AC;
        long[] R_mem = BLEValueUtils.SpO2_R_AC;

        int[] ref_IR_mem = BLEValueUtils.SpO2_IR_DC;
        int[] ref_R_mem = BLEValueUtils.SpO2_R_DC;
        if (isTestMode) {
            for (int k = 0; k < time_span; k++) {
                IR_data[k] = IR_mem[k];
                R_data[k] = R_mem[k];
            }
        } else {
            // For a source of [a, b, c, d], IR_data becomes [a, a, c, c]; odd-indexed samples are
            // replaced by their even neighbour.
            for (int k = 0; k < time_span; k = k + 2) {
                IR_data[k] = IR_mem[k];
                IR_data[k + 1] = IR_mem[k];
                R_data[k] = R_mem[k];
                R_data[k + 1] = R_mem[k];
            }
        }


        int point_num;
        int new_points;
        point_num = BLEValueUtils.SpO2_Point_Count;
        // When the counter has dropped, MAX_BUFFSIZE is added back: an old count of 1990 and a new
        // count of 10 give 2000 + 10 - 1990 = 20 new samples.
        if (point_num < (point_num_old)) {
            new_points = MAX_BUFFSIZE + point_num - (point_num_old); //突破MAX BUFFS反轉
        } else {
            new_points = point_num - point_num_old;
        }
        point_num_old = point_num;

        int draw_x_max = 0;
        List points = new ArrayList();
        int startIndex = point_num;
        ChartPoint point;
        // Picks how many of the newest samples to plot, at most 500. Below 500 total, all of them
        // are plotted. Otherwise the count is the cursor position in samples after this frame, and
        // it restarts near zero once the sweep wraps. For example, draw_X_old 900 with 30 new
        // samples gives 450 + 30 = 480; draw_X_old 980 with 20 new gives 490 + 20 - 500 = 10.
        if (point_num * 2.0 < DRAW_X_MAX) {
            draw_x_max = point_num;
        } else if (draw_X_old + new_points * 2.0 < DRAW_X_MAX) {
            draw_x_max = (int) (draw_X_old / 2.0) + new_points;
        } else {
            draw_x_max = (int) (draw_X_old / 2.0) + new_points - (int) (DRAW_X_MAX / 2.0);
        }
        if (draw_x_max > DRAW_X_MAX / 2.0) {
            draw_x_max = (int) (DRAW_X_MAX / 2.0);
        }
        // With no samples the method returns early, so the old path and the cursor state are left
        // unchanged.
        if (draw_x_max == 0) {
            return;
        }

        // The plot height is 28% of the screen height minus 50 dp. The baseline is a quarter of
        // it, so an AC value of 0 sits at three quarters of textHeight below the origin.
        int textHeight = (int) (ScrHeight * 0.28);
        textHeight = textHeight - dp2px(50);

        int R = textHeight / 4;


        double baseline = R;

        long draw_X_value = 0;
        long draw_y_value = 0;
        int index = 0;

        if (draw_x_max < DRAW_X_MAX / 2.0) {
            //從左到右畫起
            int ref_R_mean = 0;
            int ref_IR_mean = 0;
            double temp_long;
            for (int k = 0; k < draw_x_max; k++) {
                index = startIndex - draw_x_max + k;
                if (index < IR_data.length) {
                    temp_long = IR_data[index];
                    // Each value is divided by 12, truncated by the long cast, raised by the
                    // baseline and clamped to 0 to 600. With a baseline of 100, an input of 2400
                    // gives 300. Screen y grows downward, so larger values plot higher.
                    temp_long = (long) ((temp_long / 12)) + baseline;
                    if (temp_long > 200 * 3) {
                        temp_long = 200 * 3;
                    }
                    if (temp_long < 0) {
                        temp_long = 0;
                    }
                    draw_y_value = (long) temp_long;

                    draw_X_value = (long) ((float) k * 2);
                    point = new ChartPoint();
                    point.setX(draw_originX + (float) (draw_X_value));
                    point.setY(draw_originY + (textHeight - draw_y_value));
                    points.add(point);

                    ref_R_mean = ref_R_mean + ref_R_mem[index];
                    ref_IR_mean = ref_IR_mean + ref_IR_mem[index];
                }
            }
            int ref_IR = ref_IR_mean / draw_x_max;
            int ref_R = ref_R_mean / draw_x_max;
        } else {
            //正常情况下画满一屏
            int ref_R_mean = 0;
            int ref_IR_mean = 0;
            double temp_long;
            for (int k = 0; k < draw_x_max; k++)
            {
                // Takes the newest draw_x_max (500) samples, oldest first, as above.
                index = startIndex - draw_x_max + k;
                temp_long = IR_data[index];
                temp_long = (long) ((temp_long / 12)) + baseline;
                if (temp_long > 200L * 3) {
                    temp_long = 200L * 3;
                }
                if (temp_long < 0) {
                    temp_long = 0;
                }
                draw_y_value = (long) temp_long;
                // The samples are shifted so that the newest one lands just before the new cursor,
                // wrapping modulo DRAW_X_MAX. With draw_X_old 100 and 30 new samples, k = 0 gives
                // 0 + 60 + 100 - 1000 = -840, which wraps to 160, and k = 499 gives 158.
                draw_X_value = (long) ((float) k * 2 + (float) (new_points * 2) + draw_X_old - DRAW_X_MAX);
                if (draw_X_value < 0) {
                    draw_X_value = draw_X_value + DRAW_X_MAX;
                }
                if (draw_X_value >= DRAW_X_MAX) {
                    draw_X_value = draw_X_value - DRAW_X_MAX;
                }

                point = new ChartPoint();
                point.setX(draw_originX + (float) (draw_X_value));
                // This branch measures y down from dp2px(200), while the left-to-right branch
                // measures it from textHeight.
                point.setY(draw_originY + (dp2px(200) - draw_y_value));
                points.add(point);

                ref_IR_mean = ref_IR_mean + ref_IR_mem[startIndex - draw_x_max + k];
                ref_R_mean = ref_R_mean + ref_R_mem[startIndex - draw_x_max + k];
            }
            int ref_IR = ref_IR_mean / draw_x_max;
            int ref_R = ref_R_mean / draw_x_max;
        }

        // The cursor advances 2 units per new sample; the loop wraps it back into range even when
        // a frame brings in more than one full width of samples.
        draw_X_old = (int) (draw_X_old + new_points * 2.0);
        while (true) {
            if (draw_X_old < DRAW_X_MAX) {
                break;
            } else {
                draw_X_old = draw_X_old - DRAW_X_MAX;
            }
        }

        line_path = new android.graphics.Path();
        if (draw_x_max > 0) {
            point = (ChartPoint) points.get(0);
            line_path.moveTo(point.getX(), point.getY());
        }
        for (int k = 1; k < points.size(); k++) {
            point = (ChartPoint) points.get(k);
            // A point exactly at the left edge starts a new subpath, so the trace breaks where the
            // sweep wraps and does not draw a line back across the chart.
            if (point.getX() == draw_originX) {
                line_path.moveTo(point.getX(), point.getY());
            } else {
                line_path.lineTo(point.getX(), point.getY());
            }
        }


    }


    /**
     * RR intervals are plotted in pages of 200 entries: j is the start of the current page and
     * point_num is the number of entries in it. A size of 450 gives j = 400 and point_num = 50.
     */
    private void drawRR() {
        int point_num;
        int new_points;
        int j;
        int size = MeterConnectionService.RR_IntervalAry.size();
        point_num = size % 200;
        j = size / 200;
        j = j * 200;
        if (point_num < (point_num_old)) {
            new_points = MAX_BUFFSIZE + point_num - (point_num_old); //突破MAX BUFFS反轉
        } else {
            new_points = point_num - point_num_old;
        }
        point_num_old = point_num;

        int draw_x_max;

        List points = new ArrayList();
        ChartPoint point;
        double time_span;
        // time_span is the x spacing per interval, 100 / mBhrvHR, stretched by 1.2 when mBHRVtime
        // is above 200 and at most 320. A rate of 50 gives 2 units, or 2.4 inside that range.
        if (BLEValueUtils.mBHRVtime <= 200) {
            time_span = 100.0f / BLEValueUtils.mBhrvHR;
        } else if(BLEValueUtils.mBHRVtime <= 320) {
            time_span = 100.0f / BLEValueUtils.mBhrvHR * 1.2;
        }else {
            time_span = 100.0f / BLEValueUtils.mBhrvHR;
        }

        if(point_num*time_span < DRAW_X_MAX) {
            draw_x_max = point_num;
        }else{
            draw_x_max = point_num;
        }

        if (draw_x_max == 0) {
            return;
        }

        int textHeight = (int) (ScrHeight * 0.37);
        textHeight = textHeight - dp2px(50);

        double baseline = (int) BLEValueUtils.mBhrvHR;

        double draw_X_value = 0;
        float draw_y_value = 0;
        int index = 0;

        // If the page fits across DRAW_X_MAX at this spacing, it is drawn left to right from j.
        // Otherwise only the entries past the last whole screenful are drawn. With time_span 10, a
        // screenful is 100 entries, so 150 entries draw the last 50, starting at j + 100.
        if (draw_x_max < DRAW_X_MAX/time_span) {
            //在画面中的绘图
            for (int k = 0; k < draw_x_max; k++) {
                index = j + k;
                // Each y is 50 + 4 * (6144 / RR - baseline), clamped to 0 to 100 and then
                // converted from dp. An RR of 96 with a baseline of 60 gives 6144 / 96 = 64, then
                // 50 + 16 = 66.
                draw_y_value = (50 + (4 * (((float) (6144.0 / (MeterConnectionService.RR_IntervalAry.get(index).getRR()) - baseline)))));

                if (draw_y_value > 100) {
                    draw_y_value = (float) 100;
                }
                if (draw_y_value < 0) {
                    draw_y_value = 0;
                }

                draw_y_value = (dp2pxFloat(draw_y_value));

                draw_X_value = k * time_span;
                point = new ChartPoint();
                // In this branch x is scaled from dp as well; the wrapped branch below uses
                // draw_X_value unscaled.
                point.setX(draw_originX + dp2pxFloat((float) (draw_X_value)));
                point.setY(draw_originY + ((textHeight / 2 - draw_y_value)));
                points.add(point);
            }
        } else {
            int draw_x_temp = (int)Math.floor(DRAW_X_MAX/time_span);
            double new_point = 0;
             if(draw_x_temp>0){
                new_point = (int)Math.floor(point_num/draw_x_temp)*draw_x_temp;
             }

            point_num = (int)(point_num - new_point);

            for (int k = 0; k < point_num; k++) {
                int n = (int)(j + new_point + k);
                draw_y_value = (50 + (4 * (((float) (6144.0 / (MeterConnectionService.RR_IntervalAry.get(n).getRR()) - baseline)))));
                if (draw_y_value > 100) {
                    draw_y_value = (float) 100;
                }
                if (draw_y_value < 0) {
                    draw_y_value = 0;
                }

                Log.e("draw_y_value2", "" + draw_y_value);
                draw_y_value = (dp2pxFloat(draw_y_value));

                draw_X_value = k * time_span;
                if (draw_X_value < 0) {
                    draw_X_value = draw_X_value + DRAW_X_MAX;
                }
                if (draw_X_value >= DRAW_X_MAX) {
                    draw_X_value = draw_X_value - DRAW_X_MAX;
                }

                point = new ChartPoint();
                point.setX((float) (draw_originX + draw_X_value));
                point.setY(draw_originY + (textHeight / 2 - draw_y_value));
                points.add(point);
            }
        }

        // The cursor moves time_span units per new entry and is wrapped into range the same way as
        // in drawWave.
        draw_X_old = (int) (draw_X_old + new_points * time_span);

        while (true) {
            if (draw_X_old < DRAW_X_MAX) {
                break;
            } else {
                draw_X_old = draw_X_old - DRAW_X_MAX;
            }
        }

        line_path = new android.graphics.Path();
        // The size check keeps points.get(0) from failing if no point was built.
        if ((draw_x_max > 0) && (points.size() > 0)) {
            point = (ChartPoint) points.get(0);
            line_path.moveTo(point.getX(), point.getY());
        }
        for (int k = 1; k < points.size(); k++) {
            point = (ChartPoint) points.get(k);
            if (point.getX() == draw_originX) {
                line_path.moveTo(point.getX(), point.getY());
            } else {
                line_path.lineTo(point.getX(), point.getY());
            }
        }

    }
}
