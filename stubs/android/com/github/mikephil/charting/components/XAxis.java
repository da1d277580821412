// Stand-in for MPAndroidChart's XAxis (v2 API; the library is not served).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private boolean drawLabels = true;
    private XAxisPosition position = XAxisPosition.TOP;
    private int spaceBetweenLabels = 4;
    private boolean avoidFirstLastClipping;
    private XAxisValueFormatter valueFormatter;

    /**
     * In this stub the setting is only stored, while MPAndroidChart uses it to show or hide the
     * axis labels.
     */
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public XAxisPosition getPosition() { return position; }
    public void setPosition(XAxisPosition position) { this.position = position; }
    public int getSpaceBetweenLabels() { return spaceBetweenLabels; }
    public void setSpaceBetweenLabels(int spaceCharacters) { spaceBetweenLabels = spaceCharacters; }
    public void setAvoidFirstLastClipping(boolean enabled) { avoidFirstLastClipping = enabled; }
    public XAxisValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(XAxisValueFormatter formatter) { valueFormatter = formatter; }
}
