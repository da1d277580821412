// Stand-in for MPAndroidChart's YAxis (v2 API; the library is not served).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends ComponentBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private YAxisValueFormatter valueFormatter;

    /**
     * Only stored here, while MPAndroidChart places the labels by it.
     */
    public void setPosition(YAxisLabelPosition pos) { position = pos; }
    public YAxisValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(YAxisValueFormatter formatter) { valueFormatter = formatter; }
}
