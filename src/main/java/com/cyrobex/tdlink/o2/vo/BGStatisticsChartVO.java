/*
 * Carries summary figures for a set of glucose readings, for a statistics chart: an average,
 * counts of high, low and normal readings, a total, and the highest and lowest values. Nothing
 * here computes them; the setters only store what a caller works out, and every field starts at
 * 0.0 until set.
 */
package com.cyrobex.tdlink.o2.vo;

public class BGStatisticsChartVO {

    private double mAvg;

    /**
     * Counts are doubles, so dividing one by mTotalCount gives a fraction without integer
     * truncation, e.g. 3 of 12 gives 0.25 rather than 0.
     */
    private double mHighCount;

    private double mLowCount;

    private double mNormalCount;

    /**
     * Nothing ties this to the sum of the three counts; a caller that needs them to match must set
     * them together.
     */
    private double mTotalCount;

    private double mHighest;

    private double mLowest;

    public double getAvg() {
        return mAvg;
    }

    public double getHighCount() {
        return mHighCount;
    }

    public double getLowCount() {
        return mLowCount;
    }

    public double getNormalCount() {
        return mNormalCount;
    }

    public double getTotalCount() {
        return mTotalCount;
    }

    public double getHighest() {
        return mHighest;
    }

    public double getLowest() {
        return mLowest;
    }

    public void setAvg(double avg) {
        mAvg = avg;
    }

    public void setHighCount(double highCount) {
        mHighCount = highCount;
    }

    public void setLowCount(double lowCount) {
        mLowCount = lowCount;
    }

    public void setNormalCount(double normalCount) {
        mNormalCount = normalCount;
    }

    public void setTotalCount(double totalCount) {
        mTotalCount = totalCount;
    }

    public void setHighest(double highest) {
        mHighest = highest;
    }

    public void setLowest(double lowest) {
        mLowest = lowest;
    }
}
