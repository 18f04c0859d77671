/*
 * Mutable x and y position of one chart point; both start at 0 until set.
 */
package com.cyrobex.tdlink.o2.model;

/**
 * One point of a line chart, in view pixels.
 */
public class ChartPoint {
    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
