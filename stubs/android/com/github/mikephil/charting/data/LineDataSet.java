// Stand-in for MPAndroidChart's LineDataSet (v2 API; the library is not served).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> yVals;
    private String label;
    private boolean drawFilled;
    private int fillColor = 0xFF8CEAFF;
    private int color = 0xFF8CEAFF;
    private int fillAlpha = 85;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<Entry>();
        this.label = label;
    }

    public List<Entry> getYVals() { return yVals; }
    public void addEntry(Entry e) { yVals.add(e); }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getFillAlpha() { return fillAlpha; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    /**
     * Value labels and circles are only stored here. MPAndroidChart draws them when enabled, but
     * the stub chart never does.
     */
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
}
