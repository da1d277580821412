/*
 * Drives a charging-session panel made of text fields, two animated wave views and a power line
 * chart, all looked up once inside the given container view. updateUI takes a Session and fills in
 * the price, energy, current, battery and duration text, then calls updateWaves, which picks the
 * wave animation for the state and starts or stops a one-second duration ticker on a Handler. The
 * chart is built whole by updateLineChart, and addNewGraphEntry then extends it point by point
 * while the panel is in graph mode and chart data exists. The mode button cycles displayMode,
 * swaps which views are visible and notifies a listener. Chart time is grouped into 10-second
 * slots, rounded to the nearest slot, and onPause stops the ticker from reposting.
 */
package com.syvarex.android.polyfazer.charging.control

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.XAxisValueFormatter
import com.github.mikephil.charting.formatter.YAxisValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.GraphData
import com.syvarex.android.polyfazer.model.GraphEntry
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.utils.DisplayUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.views.WaveView
import java.text.DecimalFormat

/**
 * Every child view is found once at construction, so the container must already hold all of these
 * ids, and each cast fails at construction if a view has another type.
 */
class InfoDisplayView(
    private val context: Context,
    private val topContainer: View
) {
    /**
     * Called after each mode change, whether it comes from the button or from resetDisplayMode.
     */
    private var onDisplayModeChangedListener: ((DisplayMode) -> Unit)? = null
    private val frontWave: WaveView = topContainer.findViewById(R.id.front_wave) as WaveView
    private val backWave: WaveView = topContainer.findViewById(R.id.back_wave) as WaveView
    private val lineChart: LineChart = topContainer.findViewById(R.id.lineChart) as LineChart
    private var displayModeButton: View = topContainer.findViewById(R.id.button_graph)
    private val wavesLayout: View = topContainer.findViewById(R.id.layout_waves)
    private var batteryContainer : View = topContainer.findViewById(R.id.container_battery_state)
    private var batteryState : TextView = topContainer.findViewById(R.id.text_battery_state) as TextView
    private var chargingCounter : TextView = topContainer.findViewById(R.id.charging_counter) as TextView
    private var chargingCurrent : TextView = topContainer.findViewById(R.id.charging_current) as TextView
    private var chargingPrice : TextView = topContainer.findViewById(R.id.charging_price) as TextView
    private val secondaryChargingCounter : TextView = topContainer.findViewById(R.id.text_secondary_charge_amount) as TextView
    private val durationField: TextView = topContainer.findViewById(R.id.charging_duration) as TextView
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the ticker runs
     * on that thread and this object must be built on a thread with a looper.
     */
    private val handler: Handler = Handler()
    /**
     * Shows at most two decimals and drops trailing zeros, e.g. 3.456 prints as "3.46" and 20.0 as
     * "20".
     */
    private var decimalFormat = DecimalFormat("#.##")
    /**
     * Holds the seconds shown by the ticker. updateUI reloads it from the session, and each tick
     * increments it.
     */
    private var lastDurationSeconds: Long = 0

    /**
     * Assigning this directly does not change view visibility; the button handler and
     * resetDisplayMode also call updateDisplayModeUI.
     */
    var displayMode = DisplayMode.NORMAL

    enum class DisplayMode {
        NORMAL, GRAPH_CURRENT
    }

    init {
        displayModeButton.setOnClickListener {
            // Steps to the next enum value by ordinal and wraps around, so with two values each
            // click toggles between NORMAL and GRAPH_CURRENT.
            displayMode = DisplayMode.values()[(displayMode.ordinal + 1) % DisplayMode.values().size]
            updateDisplayModeUI()
            onDisplayModeChangedListener?.invoke(displayMode)
        }

        // Empty strings stop the chart from drawing a description or a no-data message.
        lineChart.setDescription("")
        lineChart.setNoDataText("")
        lineChart.setNoDataTextDescription("")
    }

    /**
     * Rebuilds the chart from scratch. For null or empty input the chart is still styled, but with
     * no labels and no entries.
     */
    fun updateLineChart(data: GraphData?) {
        val xVals = ArrayList<String>()
        val chargingSessionData = ArrayList<Entry>()

        if (data == null || data.timeFromStartSeconds.isEmpty() || data.power.isEmpty()) {
            Log.d(TAG, "Cannot display an empty graph.");
        } else {
            // Takes the last timestamp as the session length, so the times are expected to be in
            // ascending order.
            val numSeconds = data.timeFromStartSeconds[data.timeFromStartSeconds.size - 1].toInt()
            // Rounds to the nearest 10-second slot, e.g. 125 s gives 12 + 1 = 13 and 124 s gives
            // 12.
            val numSamplesToDisplay = numSeconds / 10 + (if (numSeconds % 10 >= 5) 1 else 0);
            var i = 0

            // Adds labels for slots 0 through numSamplesToDisplay inclusive, so 13 gives 14 labels
            // "0" to "130". The loop stops only when i equals the count, and this guard keeps a
            // negative count from making it run forever.
            if (numSamplesToDisplay >= 0) {
                while (true) {
                    xVals.add((i * 10).toString())
                    if (i == numSamplesToDisplay) break
                    i++
                }
            }

            i = 0
            val n: Int = data.power.size
            while (i < n) {
                // Uses the same rounding as the labels, e.g. a sample at 37 s goes to slot 4 and
                // one at 34 s to slot 3. The loop is bounded by power.size, so
                // timeFromStartSeconds must be at least that long.
                var xIndex = data.timeFromStartSeconds[i].toInt() / 10 + (if (data.timeFromStartSeconds[i].toInt() % 10 >= 5) 1 else 0);
                // A sample for a slot that already has an entry replaces that entry rather than
                // adding a second one, so each slot keeps at most one entry, gaps included.
                val inSlot = chargingSessionData.indexOfFirst { it.xIndex == xIndex }
                if (inSlot >= 0) {
                    chargingSessionData[inSlot] = Entry(data.power[i].toFloat(), xIndex)
                } else {
                    chargingSessionData.add(Entry(data.power[i].toFloat(), xIndex))
                }
                i++
            }
        }

        // An empty entry list is allowed and gives a chart with axes but no line.
        val set = LineDataSet(chargingSessionData, "")

        set.setDrawFilled(true)
        set.fillColor = ContextCompat.getColor(context, R.color.color_primary)
        set.color = ContextCompat.getColor(context, R.color.color_primary)
        // A fill alpha of 100 out of 255 keeps the filled area under the line see-through.
        set.fillAlpha = 100

        set.label = ""
        set.setDrawValues(false)
        set.setDrawCircles(false)
        set.lineWidth = 3f;

        // Each entry's xIndex points into xVals, so the label list must cover every slot used by
        // an entry.
        val dataSets = LineData(xVals, set)

        lineChart.axisLeft.valueFormatter = object : YAxisValueFormatter {
            private val format = DecimalFormat("#")
            override fun getFormattedValue(value: Float, yAxis: YAxis): String {
                // Whole-number labels, e.g. 7.6 shows as "8kW". The zero gridline gets no label.
                return if (value == 0f) "" else format.format(value) + "kW"
            }
        }

        lineChart.xAxis.setEnabled(true)
        lineChart.xAxis.setDrawLabels(true)
        lineChart.xAxis.position = XAxis.XAxisPosition.BOTTOM_INSIDE
        lineChart.xAxis.spaceBetweenLabels = 10
        lineChart.xAxis.setAvoidFirstLastClipping(true)

        lineChart.xAxis.valueFormatter = object : XAxisValueFormatter{
            override fun getXValue(original: String?, index: Int, viewPortHandler: ViewPortHandler?): String {
                // Turns a slot index back into h:mm:ss, e.g. index 375 is 3750 s and shows
                // "1:02:30". The original label string is ignored and slot 0 is left blank.
                val seconds = index * 10
                return if (index == 0) "" else (seconds / 3600).toString() + ":" +
                        (if (seconds / 60 % 60 < 10) "0" + (seconds / 60 % 60) else (seconds / 60 % 60).toString()) + ":" +
                        (if (seconds % 60 < 10) "0" + (seconds % 60) else (seconds % 60).toString())
            }
        }

        val legend = lineChart.legend
        legend.setEnabled(false)

        lineChart.setDrawGridBackground(true)
        lineChart.setGridBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

        // With zero offsets the plot fills the whole view, which is why the axis labels are placed
        // inside the chart.
        lineChart.setViewPortOffsets(0f, 0f, 0f, 0f)

        lineChart.axisRight.isEnabled = false
        lineChart.axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)

        lineChart.setTouchEnabled(false)
        // Touch is off, so the chart is display-only, and the y range rescales to the visible
        // data.
        lineChart.setAutoScaleMinMaxEnabled(true)

        lineChart.data = dataSets
        // Assigning new data does not redraw by itself, so invalidate is needed to repaint.
        lineChart.invalidate()
    }

    /**
     * Appends one live sample to the chart built by updateLineChart. Nothing happens in NORMAL
     * mode or before any chart data has been set.
     */
    fun addNewGraphEntry(entry: GraphEntry?) {
        if (entry == null) {
            return
        }

        if (displayMode == DisplayMode.GRAPH_CURRENT && lineChart.data != null) {
            val data = lineChart.data;

            // Despite its name this is the last slot index, not a count of seconds.
            val lastDisplayedSeconds = (data.xVals.size - 1);
            // Slot of the new sample, e.g. with 14 labels (last slot 13) a sample at 142 s lands
            // in slot 14, so one label "140" is added.
            val entrySeconds = entry.timeFromStartSeconds / 10 + (if (entry.timeFromStartSeconds % 10 >= 5) 1 else 0);
            val newDisplayedEntries = entrySeconds - lastDisplayedSeconds;
            // A sample in the slot already at the end is dropped, not merged. For an earlier slot
            // the range below is empty, so no label is added.
            if (newDisplayedEntries == 0) {
                return;
            }

            // Adds a label for each skipped slot as well, so label positions keep matching slot
            // numbers.
            for (i in 1..newDisplayedEntries) {
                lineChart.data.xVals.add(((lastDisplayedSeconds + i) * 10).toString())
            }

            // Index 0 is the single data set that updateLineChart creates.
            lineChart.data.addEntry(Entry(entry.powerValue, entrySeconds), 0)
            // notifyDataSetChanged makes the chart recompute its ranges from the grown data before
            // the redraw.
            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
        }
    }

    /**
     * Each tick shows one second past lastDurationSeconds and then stores that value, e.g. after
     * updateUI sets 59, the next tick shows 60. At zero it shows blank but still counts up, so
     * later ticks show a duration.
     */
    private val durationIncrementor = object: Runnable {
        override fun run() {
            if (lastDurationSeconds == 0L) {
                durationField.text = "";
            } else {
                durationField.text = context.getString(R.string.label_charge_duration_short) + ": " + TextUtils.getDurationBreakdown(lastDurationSeconds+1);
            }
            lastDurationSeconds++;
            // The runnable reposts itself, so it keeps running until handler.removeCallbacks is
            // called for it.
            handler.postDelayed(this, 1000)
        }
    }

    fun updateUI(session: Session?) {
        if (session == null) {
            return
        }

        // A state description title, when present, takes priority over the generic text for the
        // state.
        topContainer.findViewById<TextView>(R.id.stand_state)
                .text = session.polyfazerStateDescription?.title ?: session.polyfazerState.getStateTypeText(context);

        val descriptionTextView = topContainer.findViewById<TextView>(R.id.text_connection_mode);
        // Hidden first, so a description from an earlier session does not linger when the new one
        // has none.
        descriptionTextView.visibility = View.GONE;

        if (session.polyfazerStateDescription != null) {
            val description = session.polyfazerStateDescription!!.description;
            descriptionTextView.visibility = if (TextUtils.isNotNullOrEmpty(description)) View.VISIBLE else View.GONE;
            descriptionTextView.text = description;
        }

        // Configure UI for charging or reserved
        if (session.polyfazerState == Session.PolyfazerState.CHARGING || session.polyfazerState == Session.PolyfazerState.RESERVED) {
            var chargingPriceText: String? = null;
            // The percentage discount applies only when the promo's amountQuota is exactly 0.0,
            // e.g. a cost of 10 with 20 percent off gives 10 × 0.8 = 8.
            var totalCost = if (session.promoCode != null && session.promoCode!!.amountQuota == 0.0) {
                session.totalCost * (1f - session.promoCode!!.discountPercent / 100f)
            } else {
                session.totalCost
            }
            // A zero or negative total leaves chargingPriceText null, which hides the price field
            // below.
            if ( totalCost > 0) {
                chargingPriceText = decimalFormat.format(totalCost) + " " + session.currency;
            }

            if (chargingPriceText != null) {
                chargingPrice.visibility = View.VISIBLE
                chargingPrice.text = chargingPriceText.trim()
            } else {
                chargingPrice.visibility = View.GONE
            }

            if (session.polyfazerState == Session.PolyfazerState.CHARGING) {
                var chargingCounterText: String;

                if (session.kwh > 0) {
                    if (session.userKwhLimit > 0) {
                        // With a limit this reads like "3.46 kWh/20 kWh". The location's unit name
                        // is used when present, otherwise "kWh".
                        chargingCounterText =
                                (decimalFormat.format(session.kwh)
                                        + " " + (session.location?.energyUnitName ?: "kWh") +
                                        "/" + decimalFormat.format(session.userKwhLimit)
                                        + " " + (session.location?.energyUnitName ?: "kWh"));
                    } else {
                        chargingCounterText =
                                (decimalFormat.format(session.kwh)
                                        + " " + (session.location?.energyUnitName ?: "kWh"));
                    }

                    chargingCounter.text = chargingCounterText.trim()

                    // Display current
                    if (session.graphEntry != null) {
                        // The value from the session's graph entry is shown with an "A" suffix.
                        chargingCurrent.text = context.getString(R.string.title_graph_current) + ": " + decimalFormat.format(session.graphEntry!!.value) + "A"
                    } else {
                        chargingCurrent.text = ""
                    }

                    // In graph mode
                    secondaryChargingCounter.text = chargingCounterText + if (TextUtils.isNotNullOrEmpty(chargingPriceText)) " - " + chargingPriceText else ""
                }

                else {
                    // While charging with no energy delivered yet, the counters are blanked, but
                    // the price field keeps the state set above.
                    chargingCounter.text = ""
                    chargingCurrent.text = ""
                    secondaryChargingCounter.text = ""
                }
            }
            else {
                // In the reserved state only the price can show; the energy and current fields
                // stay blank.
                chargingCounter.text = ""
                chargingCurrent.text = ""
                secondaryChargingCounter.text = ""
            }
        }

        // Configure UI for not charging / not reserved (idle)
        else {
            // In any other state the price is also hidden, not just emptied.
            chargingCounter.text = ""
            chargingPrice.text = ""
            chargingPrice.visibility = View.GONE
            chargingCurrent.text = ""
            secondaryChargingCounter.text = ""
        }

        // Update battery state
        if (displayMode == DisplayMode.NORMAL && session.polyfazerState == Session.PolyfazerState.CHARGING && session.batteryState != null) {
            // Battery level shows only in NORMAL mode during charging when the value is known.
            // Switching modes does not re-check this; the next updateUI does.
            batteryContainer.visibility = View.VISIBLE
            batteryState.text = decimalFormat.format(session.batteryState) + "%"
        }
        else {
            batteryContainer.visibility = View.GONE
        }

        // Duration
        // Resets the local ticker to the session's value on every update, so drift from the
        // per-second ticking never accumulates.
        lastDurationSeconds = session.durationSeconds.toLong();
        durationField.text = context.getString(R.string.label_charge_duration_short) + ": " + TextUtils.getDurationBreakdown(lastDurationSeconds);
        // The text is blanked when the duration is zero or the state is neither charging nor
        // reserved, even though lastDurationSeconds was still reloaded.
        if (session.durationSeconds == 0 || (session.polyfazerState != Session.PolyfazerState.CHARGING && session.polyfazerState != Session.PolyfazerState.RESERVED)) {
            durationField.text = "";
        }

        // updateWaves restarts the ticker, so it must run after lastDurationSeconds has been
        // reloaded above.
        updateWaves(session.polyfazerState, session)

        // Hiding the button does not reset displayMode; resetDisplayMode does that.
        displayModeButton.visibility = if (session.polyfazerState == Session.PolyfazerState.CHARGING) View.VISIBLE else View.GONE
    }

    /**
     * Picks the wave animation for the state. A null or unlisted state takes the idle branch.
     */
    private fun updateWaves(state: Session.PolyfazerState?, session: Session) {
        // Charging
        if (state == Session.PolyfazerState.CHARGING) {
            // Set wave height
            val waveUpHeight = DisplayUtils.convertDpToPx(context, 90f).toInt()
            val waveDownHeight = DisplayUtils.convertDpToPx(context, 80f).toInt()
            val waveDownHeightBack = DisplayUtils.convertDpToPx(context, 60f).toInt()

            var numWavesFactor = 1.0;
            var numWavesSpeedFactor = 1.0;
            var waveHeightSizeFactor = 1.0;
            var waveHeightDepthFactor = 1.0;

            // Battery level scales the waves. At 50 percent the factors are waves 1.5, speed ((0.5
            // × 2)² + 0.1) = 1.1, height 0.65 and depth 1.25; at 100 percent they are 2.0, 0.1,
            // 0.3 and 1.5.
            if (session.batteryState != null) {
                numWavesFactor = 1.0 + session.batteryState!! / 100.0;
                numWavesSpeedFactor = Math.pow((1.0 - session.batteryState!! / 100.0) * 2, 2.0) + 0.1;
                waveHeightSizeFactor = 0.3 + (1 - session.batteryState!! / 100.0) * 0.7;
                waveHeightDepthFactor = 1.0 + (session.batteryState!! / 100.0) * 0.5;
            }

            // Set the in animation type
            frontWave
                    .animateNumWaves((1.2f * numWavesFactor).toFloat())
                    .animateSpeed((4500 * numWavesSpeedFactor).toInt())
                    .animateBlockHeight((waveUpHeight * waveHeightDepthFactor).toInt())
                    .animateWaveHeight((waveDownHeight * waveHeightSizeFactor).toInt())
                    .animateColor(ContextCompat.getColor(context, R.color.color_primary))

            // The back wave uses the same factors but with double the base wave count and speed
            // value, plus its own lower wave height.
            backWave
                    .animateNumWaves((2 * numWavesFactor).toFloat())
                    .animateSpeed((9000 * numWavesSpeedFactor).toInt())
                    .animateBlockHeight((waveUpHeight * waveHeightDepthFactor).toInt())
                    .animateWaveHeight((waveDownHeightBack * waveHeightSizeFactor).toInt())
                    .animateColor(ContextCompat.getColor(context, R.color.system_bar))

            // Any pending tick is removed before posting, so repeated updateUI calls keep a single
            // ticker instead of several that would each add a second.
            handler.removeCallbacks(durationIncrementor);
            handler.postDelayed(durationIncrementor, 1_000);
        }

        // Reserved
        else if (state == Session.PolyfazerState.RESERVED) {
            // Set wave height
            val waveUpHeight = DisplayUtils.convertDpToPx(context, 90f).toInt()
            // Reserved uses the same heights as charging but fixed animation values and gray
            // colors.
            val waveDownHeight = DisplayUtils.convertDpToPx(context, 80f).toInt()
            val waveDownHeightBack = DisplayUtils.convertDpToPx(context, 60f).toInt()

            // Set the in animation type
            frontWave
                    .animateNumWaves(1.2f)
                    .animateSpeed(4500)
                    .animateBlockHeight(waveUpHeight)
                    .animateWaveHeight(waveDownHeight)
                    .animateColor(ContextCompat.getColor(context, R.color.gray_light))

            backWave
                    .animateNumWaves(2f)
                    .animateSpeed(9000)
                    .animateBlockHeight(waveUpHeight)
                    .animateWaveHeight(waveDownHeightBack)
                    .animateColor(ContextCompat.getColor(context, R.color.gray_dark))

            // The duration also ticks while reserved.
            handler.removeCallbacks(durationIncrementor);
            handler.postDelayed(durationIncrementor, 1_000);
        }

        // Error
        else if (state == Session.PolyfazerState.ERROR) {
            // Set wave height
            val waveUpHeight = DisplayUtils.convertDpToPx(context, 0f).toInt()
            // Error and idle drop the block height to zero, leaving only low waves.
            val waveDownHeight = DisplayUtils.convertDpToPx(context, 40f).toInt()
            val waveDownHeightBack = DisplayUtils.convertDpToPx(context, 20f).toInt()
            val waveUpHeightBack = DisplayUtils.convertDpToPx(context, 20f).toInt()

            frontWave
                    .animateNumWaves(2f)
                    .animateSpeed(12000)
                    .animateBlockHeight(waveUpHeight)
                    .animateWaveHeight(waveDownHeight)
                    .animateColor(ContextCompat.getColor(context, R.color.charging_error))

            backWave
                    .animateNumWaves(3f)
                    .animateSpeed(20000)
                    .animateBlockHeight(waveUpHeightBack)
                    .animateWaveHeight(waveDownHeightBack)
                    .animateColor(ContextCompat.getColor(context, R.color.charging_error_back))

            // The ticker is stopped, so the shown duration stops counting.
            handler.removeCallbacks(durationIncrementor)
        }

        // Idle
        else {
            // Set wave height
            val waveUpHeight = DisplayUtils.convertDpToPx(context, 0f).toInt()
            val waveDownHeight = DisplayUtils.convertDpToPx(context, 40f).toInt()
            val waveDownHeightBack = DisplayUtils.convertDpToPx(context, 20f).toInt()
            val waveUpHeightBack = DisplayUtils.convertDpToPx(context, 5f).toInt()

            frontWave
                    .animateNumWaves(2f)
                    .animateSpeed(12000)
                    .animateBlockHeight(waveUpHeight)
                    .animateWaveHeight(waveDownHeight)
                    .animateColor(ContextCompat.getColor(context, R.color.gray_light))

            backWave
                    .animateNumWaves(3f)
                    .animateSpeed(20000)
                    .animateBlockHeight(waveUpHeightBack)
                    .animateWaveHeight(waveDownHeightBack)
                    .animateColor(ContextCompat.getColor(context, R.color.gray_dark))

            // The ticker stops in the idle state as well.
            handler.removeCallbacks(durationIncrementor);
        }
    }

    /**
     * Stops the ticker. It starts again only when a later updateUI call reaches the charging or
     * reserved branch.
     */
    fun onPause() {
        handler.removeCallbacks(durationIncrementor);
    }

    companion object {
        private val TAG = InfoDisplayView::class.java.simpleName
    }

    private fun updateDisplayModeUI() {
        // NORMAL shows the counters and waves; graph mode shows the combined secondary counter and
        // the chart instead. The battery and price fields are not touched here.
        chargingCounter.visibility = if (displayMode == DisplayMode.NORMAL) View.VISIBLE else View.GONE
        chargingCurrent.visibility = if (displayMode == DisplayMode.NORMAL) View.VISIBLE else View.GONE
        secondaryChargingCounter.visibility = if (displayMode == DisplayMode.NORMAL) View.GONE else View.VISIBLE
        wavesLayout.visibility = if (displayMode == DisplayMode.NORMAL) View.VISIBLE else View.GONE
        lineChart.visibility = if (displayMode == DisplayMode.GRAPH_CURRENT) View.VISIBLE else View.GONE
    }

    fun resetDisplayMode() {
        // The listener is notified even when the mode was already NORMAL.
        displayMode = DisplayMode.NORMAL
        updateDisplayModeUI()
        onDisplayModeChangedListener?.invoke(displayMode)
    }

    fun setOnDisplayModeChangedListener(onDisplayModeChangedListener: (DisplayMode) -> Unit) {
        // Holds one listener, so a new call replaces the previous one.
        this.onDisplayModeChangedListener = onDisplayModeChangedListener
    }
}
