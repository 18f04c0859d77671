/*
 * Summary figures for a set of blood pressure readings, for a statistics chart: average systolic,
 * diastolic and pulse values plus high, low, normal and total counts. It only stores values; all
 * are doubles starting at 0.0. No check links the counts or the averages to each other, so whoever
 * fills it keeps them consistent.
 */
package com.cyrobex.tdlink.o2.vo;

public class BPStatisticsChartVO {

    private double mAvgSystolic;

    private double mAvgDiastolic;

    private double mAvgPulse;

    /**
     * Counts are doubles, so a count divided by mTotalCount, e.g. 2 of 8, gives 0.25 instead of
     * integer 0.
     */
    private double mHighCount;

    private double mLowCount;

    private double mNormalCount;

    private double mTotalCount;

    public double getAvgSystolic() {
        return mAvgSystolic;
    }

    public double getAvgDiastolic() {
        return mAvgDiastolic;
    }

    public double getAvgPulse() {
        return mAvgPulse;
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

    public void setAvgSystolic(double avgSystolic) {
        mAvgSystolic = avgSystolic;
    }

    public void setAvgDiastolic(double avgDiastolic) {
        mAvgDiastolic = avgDiastolic;
    }

    public void setAvgPulse(double avgPulse) {
        mAvgPulse = avgPulse;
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
}
