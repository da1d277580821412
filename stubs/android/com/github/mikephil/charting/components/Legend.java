// Stand-in for MPAndroidChart's Legend (v2 API; the library is not served).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
