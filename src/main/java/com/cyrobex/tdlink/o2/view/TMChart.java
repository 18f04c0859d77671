/*
 * Draws a horizontally scrollable trend chart of SpO2 readings as dots joined by line segments
 * over a grid. Three full-size child views, added in the order grid, line, then points, all read
 * the outer object's shared paints, mYAxisList and mMeasurePoints. A reading passed to
 * updateMeasureRecord is put at the front of parallel lists; setMeasureData turns each one into
 * pixel coordinates, and the children are then resized and redrawn. setAxisList must supply at
 * least two y pixel positions before readings get real coordinates, and setWidthInOnePage fixes
 * the column width used for both sizing and drawing.
 */
package com.cyrobex.tdlink.o2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.util.DateUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TMChart extends ViewGroup {

    private static final String TAG = TMChart.class.getSimpleName();

    /**
     * Static, so every TMChart instance shares it; when it is above zero, each column is this
     * width divided by 6.9.
     */
    private static int mWidthInOnePage;

    private static final String SCREEN_HEIGHT = "SCREEN_HEIGHT";
    private static final String SCREEN_WIDTH = "SCREEN_WIDTH";

    //spo2 measure data ceil value
    private final int MAX_SPO2 = 100;
    //spo2 measure data floor value
    private final int MIN_SPO2 = 90;
    //pulse measure data ceil value
    private final int MAX_PULSE = 120;
    //pulse measure data floor value
    private final int MIN_PULSE = 50;
    /**
     * One point per entry of mMeasureRecords at the same index, so setMeasureData can overwrite
     * entries in place with set(i, ...).
     */
    private List<PointF> mMeasurePoints = new ArrayList<>();
    /**
     * Entries are y pixel positions; indexes 0 and 1 are the pixel rows for the upper and lower
     * SpO2 bounds, and every entry becomes a horizontal grid line.
     */
    private List<Float> mYAxisList;

    private int mTemperaturePointColor;
    private int mTemperatureValuePathColor;
    private float mTemperatureLineWidth;
    private float mTemperaturePointRadius;

    private int mLabelColor;
    private float mTextSize;

    private int mBackground;

    private int mGridLineColor;
    private float mGridLineWidth;

    private Paint mGridLinePaint;
    private Paint mTextPaint;
    private Paint mTrendLinePaint;
    private Paint mTrendPointPaint;
    private GridLineView mGridLineView;
    private TrendLineView mTrendLineView;
    private TrendPointView mTrendPointView;
    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;
    /**
     * Only emptied by updateMeasureRecord and returned by getMeasureData; nothing shown fills it.
     */
    private List<SpO2DebugVO> mRecords = new ArrayList<>();

    /**
     * The readings, mMeasurePoints, mDates and mIsImportedRecords are parallel lists kept the same
     * length, with index 0 holding the newest reading.
     */
    private List<Integer> mMeasureRecords = new ArrayList<>();
    private List<Date> mDates = new ArrayList<>();
    private List<Boolean> mIsImportedRecords = new ArrayList<>();

    private Calendar mEndCalendar;

    /**
     * Setting new params triggers a re-layout, so onMeasure picks up the width that
     * getSuggestedMinimumWidth derives from the current point count.
     */
    public void requestNewTrendChartLayout() {
        int measureWidth = getSuggestedMinimumWidth();
        int measureHeight = getHeight();
        setLayoutParams(new FrameLayout.LayoutParams(measureWidth, measureHeight));
    }

    /**
     * No attributes are read here, so the color and size fields stay 0 and mYAxisList stays null;
     * init then uses the dp/sp fallbacks for stroke width and text size.
     */
    public TMChart(Context context) {
        super(context);
        init();
    }

    public TMChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public TMChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    /**
     * mYAxisList is reset to an empty list, so setMeasureData does nothing
     * until setAxisList supplies at least two entries.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TMChart, 0, 0);

        try {
            if (mYAxisList != null) {
                mYAxisList = null;
            }
            mYAxisList = new ArrayList<>();
            mLabelColor = a.getColor(R.styleable.TMChart_labelColor, Color.WHITE);
            mBackground = a.getColor(R.styleable.TMChart_backgroundColor, Color.BLACK);
            mTemperatureValuePathColor = a.getColor(R.styleable.TMChart_temperatureValuePathColor, Color.RED);
            mTemperaturePointColor = a.getColor(R.styleable.TMChart_temperaturePointColor, Color.RED);
            mGridLineColor = a.getColor(R.styleable.TMChart_gridLineColor, Color.WHITE);
            mGridLineWidth = a.getDimension(R.styleable.TMChart_gridLineWidth, 2);
            mTextSize = a.getDimension(R.styleable.TMChart_textSize, 2);
            mTemperatureLineWidth = a.getDimension(R.styleable.TMChart_temperatureLineWidth, 2);
            mTemperaturePointRadius = a.getDimension(R.styleable.TMChart_temperaturePointRadius, 8);
        } finally {
            a.recycle();
        }
    }

    /**
     * A positive reading is inserted at index 0 of all four lists with a (0,0) placeholder point,
     * while zero or a negative value clears every list, including mRecords, to reset the chart.
     */
    public void updateMeasureRecord(int measureRecord, Date date) {
        if (measureRecord > 0) {
            mMeasureRecords.add(0, measureRecord);
            mMeasurePoints.add(0, new PointF(0, 0));
            mIsImportedRecords.add(0, false);
            mDates.add(0, date);
            setMeasureData();
            requestNewTrendChartLayout();
            // Only the line and point views are invalidated, because the grid depends on the axis
            // list and the width rather than on the readings.
            mTrendLineView.invalidate();
            mTrendPointView.invalidate();
        } else {
            mMeasureRecords.clear();
            mMeasurePoints.clear();
            mIsImportedRecords.clear();
            mDates.clear();
            mRecords.clear();
            setMeasureData();
            requestNewTrendChartLayout();
            mTrendLineView.invalidate();
            mTrendPointView.invalidate();
        }
    }

    /**
     * Children are not placed here; setTrendChartSubViewLayout places them from onSizeChanged and
     * setAxisList.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * With mWidthInOnePage at 690 a column is 100 px, so 10 points give 100 * 10.9 = 1090 px; with
     * 6 or fewer points, or no page width yet, the ViewGroup default is used.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        int pointCount = getPointCount();
        if (mWidthInOnePage > 0) {
            float oneUnitLength = mWidthInOnePage / 6.9f;
            if (pointCount > 6) {
                float addedLength = 0.9f;
                return (int) (oneUnitLength * (pointCount + addedLength));
            }
        }
        return super.getSuggestedMinimumWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = getSuggestedMinimumWidth();
        // The chart is never narrower than the space offered and grows beyond it when there are
        // many points, which lets an enclosing scroll container pan it.
        measureWidth = Math.max(measureWidth, MeasureSpec.getSize(widthMeasureSpec));
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTrendChartSubViewLayout(w, h);
    }

    /**
     * All three children cover the whole chart area, and their add order draws the grid first and
     * the points on top.
     */
    private void setTrendChartSubViewLayout(float w, float h) {
        RectF mTrendChartRect = new RectF(0, 0, w, h);
        mGridLineView.layout(
                (int) mTrendChartRect.left
                , (int) mTrendChartRect.top
                , (int) mTrendChartRect.right
                , (int) mTrendChartRect.bottom
        );
        mTrendLineView.layout(
                (int) mTrendChartRect.left
                , (int) mTrendChartRect.top
                , (int) mTrendChartRect.right
                , (int) mTrendChartRect.bottom
        );
        mTrendPointView.layout(
                (int) mTrendChartRect.left
                , (int) mTrendChartRect.top
                , (int) mTrendChartRect.right
                , (int) mTrendChartRect.bottom
        );
    }

    private void initGridLinePaint() {
        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGridLinePaint.setColor(mGridLineColor);
        // A width of zero or less, for example from the one-argument constructor, falls back to
        // 0.2 dp converted to pixels.
        if (mGridLineWidth > 0) {
            mGridLinePaint.setStrokeWidth(mGridLineWidth);
        } else {
            mGridLinePaint.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initTextPaint() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setColor(mLabelColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        if (mTextSize > 0) {
            mTextPaint.setTextSize(mTextSize);
        } else {
            mTextPaint.setTextSize(convertTypeValueToPixel(10f, TypedValue.COMPLEX_UNIT_SP));
        }
    }

    private void initTrendLinePaint() {
        mTrendLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendLinePaint.setColor(mTemperatureValuePathColor);
        if (mTemperatureLineWidth > 0) {
            mTrendLinePaint.setStrokeWidth(mTemperatureLineWidth);
        } else {
            mTrendLinePaint.setStrokeWidth(convertTypeValueToPixel(0.2f, TypedValue.COMPLEX_UNIT_DIP));
        }
    }

    private void initTrendPointPaint() {
        mTrendPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrendPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrendPointPaint.setColor(mTemperaturePointColor);
    }

    /**
     * Must run after the paint initializers, because the children's onDraw methods use those
     * paints.
     */
    private void initTrendChartViews() {
        mGridLineView = new GridLineView(getContext());
        addView(mGridLineView);
        mTrendLineView = new TrendLineView(getContext());
        addView(mTrendLineView);
        mTrendPointView = new TrendPointView(getContext());
        addView(mTrendPointView);
    }

    public void init() {

        // mEndCalendar is set to the day after the date that DateUtils reports as current.
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.setTime(DateUtils.getCurrentDateToDateObj());
        mEndCalendar.add(Calendar.DATE, 1);

        initGridLinePaint();

        initTextPaint();

        initTrendLinePaint();

        initTrendPointPaint();

        setBackgroundColor(mBackground);

        initTrendChartViews();

    }

    /**
     * Only the first nonzero width is kept; later calls from any instance are ignored because the
     * field is static.
     */
    public void setWidthInOnePage(int width) {
        if (mWidthInOnePage == 0) {
            mWidthInOnePage = width;
        }
    }

    private void setInstance() {
        //read demo mode flag
        final boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils
                .getValueFromSharedPreferences(getContext()
                        , "DEMO_MODE", Boolean.valueOf(false)).toString()
        );

        // Gets a DbHelper for this context and keeps the handle returned by openDb in mDb.
        mDbHelper = DbHelper.getDbHelper(getContext());
        mDb = mDbHelper.openDb();

    }

    private int getPointCount() {
        int pointCount = 0;
        if (mMeasureRecords != null) {
            pointCount = mMeasureRecords.size();
        }
        // The chart always has at least 6 columns, so 3 readings still leave 6 column slots.
        pointCount = pointCount < 6 ? 6 : pointCount;
        return pointCount;
    }

    /**
     * The mapping is skipped entirely when fewer than two axis positions are known, so readings
     * added earlier keep their (0,0) placeholder points until a later call.
     */
    public void setMeasureData() {
        if (mYAxisList != null && mYAxisList.size() > 1) {

            float maxAxisPixel = mYAxisList.get(0);
            float minAxisPixel = mYAxisList.get(1);

            float range = maxAxisPixel - minAxisPixel;

            // The value span in TDLinkConst.SPO2 (index 1 minus index 0) is spread over the pixel
            // distance between the first two axis entries.
            float maxSpo2 = Float.valueOf(TDLinkConst.SPO2[1]);
            float minSpo2 = Float.valueOf(TDLinkConst.SPO2[0]);

            float spo2Range = maxSpo2 - minSpo2;

            float ratio = range / spo2Range;

            int pointCount = getPointCount();
            float xStep;
            if (mWidthInOnePage > 0) {
                xStep = mWidthInOnePage / 6.9f;
            } else {
                float addedLength = 0.9f;
                // Without a page width the current view width is split into pointCount + 0.9
                // columns, which is 0 px per column if the view has not been sized yet.
                xStep = getWidth() / (pointCount + addedLength);
            }

            if (mMeasureRecords != null) {
                int measureRecordCount = mMeasureRecords.size();
                for (int i = 0; i < measureRecordCount; i++) {
                    double yValue = mMeasureRecords.get(i);
                    // Readings are clamped to the 90 to 100 range before mapping, so out-of-range
                    // values are drawn on the nearest bound.
                    if (yValue > MAX_SPO2) {
                        yValue = MAX_SPO2;
                    } else if (yValue < MIN_SPO2) {
                        yValue = MIN_SPO2;
                    }
                    // For example, with axis pixels 450 and 50 and SPO2 bounds 90 and 100, ratio
                    // is -400 / 10 = -40 and a reading of 95 maps to y = 450 - (5 * -40) = 650.
                    float y = maxAxisPixel - (float) (yValue - minSpo2) * ratio;
                    // The newest reading (i = 0) takes the rightmost column, xStep * pointCount;
                    // with 3 readings and 6 columns the points fall on columns 6, 5 and 4, each on
                    // a vertical grid line.
                    mMeasurePoints.set(i, new PointF(xStep * (pointCount - i), y));
                }
            }
        }
    }

    /**
     * These getters return the internal lists themselves, so a caller that changes them changes
     * what the chart draws.
     */
    public List<SpO2DebugVO> getMeasureData() {
        return mRecords;
    }

    public List<Integer> getMeasureRecords() {
        return mMeasureRecords;
    }

    public List<Date> getDates() {
        return mDates;
    }

    public List<PointF> getMeasurePoints() {
        return mMeasurePoints;
    }

    public List<Boolean> getIsImportedRecords() {
        return mIsImportedRecords;
    }

    /**
     * Converts a value in the given TypedValue unit, such as dp or sp, to pixels using the current
     * display metrics.
     */
    private float convertTypeValueToPixel(float originValue, int mode) {
        return TypedValue.applyDimension(mode, originValue, getResources().getDisplayMetrics());
    }

    private SimpleDateFormat getSystemTimeFormat() {
        java.text.DateFormat customTimeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        return (SimpleDateFormat) customTimeFormat;
    }

    /**
     * The caller's list is copied, so later changes to it do not move the grid; the children are
     * laid out again at the current size.
     */
    public void setAxisList(List<Float> yAxisList) {
        mYAxisList = new ArrayList<>(yAxisList);
        setTrendChartSubViewLayout(getWidth(), getHeight());

    }

    @SuppressLint("NewApi")
    private HashMap<String, Integer> getScreenResolution() {
        HashMap<String, Integer> screenResolutionMap = new HashMap<>();
        int screenHeight;
        int screenWidth;
        Point screenSizePoint = new Point();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // API 13 and later read the default display size through a Point; older versions use
        // Display's width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowManager.getDefaultDisplay().getSize(screenSizePoint);
            screenWidth = screenSizePoint.x;
            screenHeight = screenSizePoint.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        screenResolutionMap.put(SCREEN_HEIGHT, screenHeight);
        screenResolutionMap.put(SCREEN_WIDTH, screenWidth);
        return screenResolutionMap;
    }

    /**
     * Draws one horizontal line per axis entry and one vertical line per column.
     */
    private class GridLineView extends View {

        public GridLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawHorizontalLines(canvas);
            drawVerticalLines(canvas);
        }

        private void drawHorizontalLines(Canvas canvas) {
            if (mYAxisList != null) {
                int yAxisNumbers = mYAxisList.size();
                float y;
                for (int i = 0; i < yAxisNumbers; i++) {
                    y = mYAxisList.get(i);
                    // The child sits at (0,0) in its parent, so getLeft() and getRight() span the
                    // full chart width.
                    canvas.drawLine(getLeft(), y, getRight(), y, mGridLinePaint);
                }
            }
        }

        private void drawVerticalLines(Canvas canvas) {
            int pointCount = getPointCount();
            float x;
            float xStep;
            if (mWidthInOnePage > 0) {
                xStep = mWidthInOnePage / 6.9f;
            } else {
                float addedLength = 0.9f;
                xStep = getWidth() / (pointCount + addedLength);
            }
            // Vertical lines run at xStep * 1 through xStep * pointCount, the same step and column
            // positions that setMeasureData uses for points.
            for (int i = 1; i <= pointCount; i++) {
                x = xStep * i;
                canvas.drawLine(x, getTop(), x, getBottom(), mGridLinePaint);
            }
        }
    }

    /**
     * Connects each point to the next one in list order, so n points give n - 1 segments, running
     * from newest to oldest.
     */
    private class TrendLineView extends View {

        public TrendLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float startX;
            float startY;
            float stopX;
            float stopY;
            PointF temp = new PointF(0, 0);
            if (mMeasurePoints != null) {
                int penultPointIndex = mMeasurePoints.size() - 2;
                int pointCount = mMeasurePoints.size();
                for (int i = 0; i < pointCount; i++) {
                    // A single point gives no segment, and an empty list skips the loop, so no
                    // line is drawn in either case.
                    if (pointCount == 1) {
                        temp.set(mMeasurePoints.get(i).x, mMeasurePoints.get(i).y);
                    } else if (pointCount >= 2 && i <= penultPointIndex) {
                        startX = mMeasurePoints.get(i).x;
                        startY = mMeasurePoints.get(i).y;
                        stopX = mMeasurePoints.get(i + 1).x;
                        stopY = mMeasurePoints.get(i + 1).y;
                        temp.set(stopX, stopY);
                        canvas.drawLine(startX, startY, stopX, stopY, mTrendLinePaint);
                    }
                }
            }
        }
    }

    /**
     * Draws a filled circle of mTemperaturePointRadius at every point, including (0,0)
     * placeholders that have not been mapped yet.
     */
    private class TrendPointView extends View {

        public TrendPointView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mMeasurePoints != null) {
                for (PointF point : mMeasurePoints) {
                    float x = point.x;
                    float y = point.y;
                    canvas.drawCircle(x, y, mTemperaturePointRadius, mTrendPointPaint);
                }
            }
        }
    }
}
