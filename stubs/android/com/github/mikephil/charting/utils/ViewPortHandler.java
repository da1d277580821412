// Stand-in for MPAndroidChart's ViewPortHandler (v2 API; the library is not served): the chart's content area.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    float left;
    float top;
    float right;
    float bottom;

    public void setContentRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float contentLeft() { return left; }
    public float contentTop() { return top; }
    public float contentWidth() { return right - left; }
    public float contentHeight() { return bottom - top; }
}
