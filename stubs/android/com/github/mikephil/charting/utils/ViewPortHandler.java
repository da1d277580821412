// Stand-in for MPAndroidChart's ViewPortHandler (v2 API; the library is not served): the chart's content
// area, which the app only meets as a formatter's parameter.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
