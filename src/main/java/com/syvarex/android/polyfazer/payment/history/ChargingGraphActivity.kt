/*
 * Shows a line chart of charging power over elapsed time for one charging session. newIntent
 * stores a Cdr as an extra, and onCreate reads it back and registers an observer on the view
 * model's graph request. It then runs the power-graph request for that Cdr's sessionID. On success
 * updateLineChart rounds each sample into a 10-second slot and configures the chart. On error the
 * activity finishes.
 */
package com.syvarex.android.polyfazer.payment.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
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
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.Cdr
import com.syvarex.android.polyfazer.model.GraphData
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.views.LoadingSpinner
import java.text.DecimalFormat
import retrofit2.Response

class ChargingGraphActivity : BaseActivity() {

    /**
     * It is obtained through ViewModelProvider, so the request and its LiveData stay attached to
     * the view model across configuration changes rather than to one activity instance.
     */
    class GraphViewModel : LiveDataRequestViewModel() {
        val graphRequest = LiveDataRequest<GraphData>(this)
    }

    companion object {
        private const val EXTRA_CDR = "extra_cdr"

        /**
         * onCreate reads EXTRA_CDR back with getSerializableExtra and casts it to Cdr, so callers
         * should start the activity through this method.
         */
        fun newIntent(context: Context, cdr: Cdr): Intent {
            val intent = Intent(context, ChargingGraphActivity::class.java)
            intent.putExtra(EXTRA_CDR, cdr)
            return intent
        }
    }

    private lateinit var viewModel: GraphViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charging_graph)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(GraphViewModel::class.java)

        // The cast is to a non-null Cdr, so a missing extra throws here before any request is
        // made.
        val cdr: Cdr = intent.getSerializableExtra(EXTRA_CDR) as Cdr

        viewModel.graphRequest.data.observe(this, object : BaseObserverAdapter<GraphData>(this, findViewById<LoadingSpinner>(R.id.loadingSpinner)) {
            override fun onError(error: ErrorResponse, response: Response<GraphData>?): Boolean {
                // The activity finishes on any error, but the value returned still comes from the
                // base adapter's own error handling.
                finish()
                return super.onError(error, response)
            }
            override fun onSuccess(result: GraphData, response: Response<GraphData>) {
                updateLineChart(result)
            }
        })

        // The observer above is already registered when the request starts, so its result is
        // delivered to onSuccess or onError.
        viewModel.graphRequest.execute(liveDataRepository.getPowerGraphData(LiveDataRepository.GetSessionParams(cdr.sessionID)))
    }

    private fun updateLineChart(data: GraphData) {

        val xVals = ArrayList<String>()
        val values = ArrayList<Entry>()

        // With no time samples the chart is left unconfigured. Power values are read by the same
        // index as the times, so the power list must not be longer than the time list.
        if (data.timeFromStartSeconds.isEmpty()) {
            return
        }

        // One x-axis slot per 10 seconds, rounded to the nearest slot
        val seconds = data.timeFromStartSeconds[data.timeFromStartSeconds.size - 1].toInt()
        // Example: a last sample at 127 s gives 12 with remainder 7, which rounds up to 13. The
        // slots are then 0..13, labelled "0" to "130".
        var maxIndex = seconds / 10
        if ((seconds % 10) >= 5) {
            maxIndex++
        }
        for (i in 0..maxIndex) {
            xVals.add(Integer.toString(i * 10))
        }
        for (i in 0 until data.power.size) {
            // Each sample rounds the same way: 34 s goes to slot 3 and 35 s goes to slot 4.
            var index = data.timeFromStartSeconds[i].toInt() / 10
            if ((data.timeFromStartSeconds[i].toInt() % 10) >= 5) {
                index++
            }
            // A later sample for a slot that already has an entry overwrites it; otherwise it is
            // appended.
            val inSlot = values.indexOfFirst { it.xIndex == index }
            if (inSlot >= 0) {
                // In this chart API an Entry takes the y value (power) first and the x slot index
                // second.
                values[inSlot] = Entry(data.power[i].toFloat(), index)
            } else {
                values.add(Entry(data.power[i].toFloat(), index))
            }
        }

        // The set is filled, with no point circles or value labels, and its empty label is paired
        // with the disabled legend below.
        val set = LineDataSet(values, "")
        set.setDrawFilled(true)
        set.fillColor = ContextCompat.getColor(this, R.color.color_primary)
        set.color = ContextCompat.getColor(this, R.color.color_primary)
        set.fillAlpha = 100
        set.label = ""
        set.setDrawValues(false)
        set.setDrawCircles(false)
        set.lineWidth = 3f

        val lineData = LineData(xVals, set)

        findViewById<LineChart>(R.id.lineChart).axisLeft.valueFormatter = object : YAxisValueFormatter {
            private val format = DecimalFormat("#")
            override fun getFormattedValue(value: Float, yAxis: YAxis): String {

                // A zero tick gets no label. Other ticks are rounded to whole numbers by
                // DecimalFormat's default half-even rounding, so 22.4 and 22.5 both show as
                // "22kW".
                if (value == 0f) {
                    return ""
                }
                return format.format(value) + "kW"
            }
        }

        findViewById<LineChart>(R.id.lineChart).legend.isEnabled = false
        findViewById<LineChart>(R.id.lineChart).setDescription("")
        findViewById<LineChart>(R.id.lineChart).setNoDataText("")
        findViewById<LineChart>(R.id.lineChart).setNoDataTextDescription("")
        findViewById<LineChart>(R.id.lineChart).setDrawGridBackground(true)
        findViewById<LineChart>(R.id.lineChart).setGridBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        // With zero offsets the plot fills the whole view. Because of this, both axes draw their
        // labels inside the chart area.
        findViewById<LineChart>(R.id.lineChart).setViewPortOffsets(0f, 0f, 0f, 0f)
        findViewById<LineChart>(R.id.lineChart).xAxis.isEnabled = true
        findViewById<LineChart>(R.id.lineChart).xAxis.setDrawLabels(true)
        findViewById<LineChart>(R.id.lineChart).xAxis.position = XAxis.XAxisPosition.BOTTOM_INSIDE
        findViewById<LineChart>(R.id.lineChart).xAxis.setSpaceBetweenLabels(10)

        findViewById<LineChart>(R.id.lineChart).xAxis.setAvoidFirstLastClipping(true)
        // Labels each slot as elapsed time H:MM:SS
        findViewById<LineChart>(R.id.lineChart).xAxis.valueFormatter = object : XAxisValueFormatter{
            // The original string is ignored and the slot index is turned back into seconds.
            // Example: index 373 gives 3730 s, so h=1, m=2 and s=10, which shows as "1:02:10".
            // Slot 0 stays blank.
            override fun getXValue(original: String?, index: Int, viewPortHandler: ViewPortHandler?): String {
                if (index == 0) {
                    return ""
                }
                val seconds = index * 10
                val h = seconds / 3600
                val m = (seconds / 60) % 60
                val s = seconds % 60
                return h.toString() + ":" + (if (m < 10) "0$m" else m.toString()) + ":" + (if (s < 10) "0$s" else s.toString())
            }
        }

        findViewById<LineChart>(R.id.lineChart).axisRight.setEnabled(false)
        findViewById<LineChart>(R.id.lineChart).axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
        findViewById<LineChart>(R.id.lineChart).setTouchEnabled(true)
        // The chart is built again on each successful result. It is then invalidated so the new
        // data and settings are redrawn.
        findViewById<LineChart>(R.id.lineChart).data = lineData
        findViewById<LineChart>(R.id.lineChart).invalidate()

    }

}
