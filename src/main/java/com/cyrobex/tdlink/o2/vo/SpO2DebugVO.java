/*
 * Holds one debug sample on top of MedicalRecordVO. It stores spo2 and hr values, gain, noise,
 * watchdog and probe state fields, a point index and time as longs, a pi value, two rr values, and
 * weighthr, confidence and isrr. Each accessor pair reads or writes one field directly with no
 * checks. Fields are declared in two groups, and some accessors use fields declared further down,
 * which Java allows.
 */
package com.cyrobex.tdlink.o2.vo;

public class SpO2DebugVO extends MedicalRecordVO {

    private int spo2;
    private int hr;
    private int acgain;
    private int gain_adjust_mode;
    private int noise_state;
    private int watch_dog_timer;
    private int probe_state;

    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public int getAcgain() {
        return acgain;
    }

    public void setAcgain(int acgain) {
        this.acgain = acgain;
    }

    public int getGain_adjust_mode() {
        return gain_adjust_mode;
    }

    public void setGain_adjust_mode(int gain_adjust_mode) {
        this.gain_adjust_mode = gain_adjust_mode;
    }

    public int getNoise_state() {
        return noise_state;
    }

    public void setNoise_state(int noise_state) {
        this.noise_state = noise_state;
    }

    public int getWatch_dog_timer() {
        return watch_dog_timer;
    }

    public void setWatch_dog_timer(int watch_dog_timer) {
        this.watch_dog_timer = watch_dog_timer;
    }

    public int getProbe_state() {
        return probe_state;
    }

    public void setProbe_state(int probe_state) {
        this.probe_state = probe_state;
    }

    /**
     * point_index is a long, so it can count past the int limit of about 2.1 billion without
     * wrapping.
     */
    public long getPoint_index() {
        return point_index;
    }

    public void setPoint_index(long point_index) {
        this.point_index = point_index;
    }

    /**
     * Separate from the Date in MedicalRecordVO; nothing here keeps the two in step.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPi() {
        return pi;
    }

    public void setPi(int pi) {
        this.pi = pi;
    }

    /**
     * Fields read by the accessors above; their position after those methods has no effect on
     * behaviour.
     */
    private long point_index;
    private long time;
    private int pi;
    /**
     * Two separate ints, unlike RRunitVO, which holds a single RR.
     */
    private int rr1;
    private int rr2;
    private int confidence;
    private int weighthr;
    /**
     * Stored as int rather than boolean and 0 until set; the code here gives its values no
     * meaning.
     */
    private int isrr;

    public int getRr1() {
        return rr1;
    }

    public void setRr1(int rr1) {
        this.rr1 = rr1;
    }

    public int getRr2() {
        return rr2;
    }

    public void setRr2(int rr2) {
        this.rr2 = rr2;
    }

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

    public int getIsrr() {
        return isrr;
    }

    public void setIsrr(int isrr) {
        this.isrr = isrr;
    }
}
