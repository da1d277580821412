// Stand-in for MPAndroidChart's LineChart (v2 API; the library is not served): a view that keeps its data
// and settings and draws its entries as a plain line over the x slots, filled below when asked.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "";
    private String noDataText = "";
    private boolean drawGridBackground;
    private int gridBackgroundColor;
    private boolean touchEnabled = true;

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }
    public void setData(LineData data) { this.data = data; }
    public void setDescription(String desc) { description = desc; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setNoDataTextDescription(String text) { }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }
    public void setViewPortOffsets(float left, float top, float right, float bottom) { }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }
    /**
     * This does nothing in the stub, while MPAndroidChart recomputes the data's value ranges here.
     */
    public void notifyDataSetChanged() { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawGridBackground) {
            canvas.drawColor(gridBackgroundColor);
        }
        if (data == null || data.getXVals().size() < 2) {
            return;
        }
        LineDataSet set = data.getDataSetByIndex(0);
        float max = 0f;
        for (Entry e : set.getYVals()) {
            max = Math.max(max, e.getVal());
        }
        if (set.getYVals().isEmpty() || max <= 0f) {
            return;
        }
        float stepX = getWidth() / (float) (data.getXVals().size() - 1);
        Path line = new Path();
        Entry first = null;
        Entry last = null;
        for (Entry e : set.getYVals()) {
            float x = e.getXIndex() * stepX;
            float y = getHeight() - e.getVal() / max * getHeight();
            if (first == null) {
                line.moveTo(x, y);
                first = e;
            } else {
                line.lineTo(x, y);
            }
            last = e;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(last.getXIndex() * stepX, getHeight());
            fill.lineTo(first.getXIndex() * stepX, getHeight());
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(line, paint);
    }
}
