/*
 * Holds three int values, weighthr, confidence and RR, as a plain bean whose setters store values
 * as given; all start at 0.
 */
package com.cyrobex.tdlink.o2.vo;

public class RRunitVO {


    private int weighthr;
    private int confidence;
    private int RR;

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public int getWeighthr() {
        return weighthr;
    }

    public void setWeighthr(int weighthr) {
        this.weighthr = weighthr;
    }

    public int getRR() {
        return RR;
    }

    public void setRR(int RR) {
        this.RR = RR;
    }
}
