/*
 * Shows charge records as expandable list rows, kept newest first by re-sorting after every add.
 * getView reuses each row's view cache from the row's tag and fills it from the item at that
 * position. It wires taps to open location details, a charging graph or free parking, and sends
 * invoice taps to a callback the caller supplies. Each record's isExpanded flag holds its open or
 * closed state, so a reused row shows the right state. initialExpandedPositions lets a caller ask
 * for rows that open on first bind.
 */
package com.syvarex.android.polyfazer.payment.history

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.RedeemFreeParkingActivity
import com.syvarex.android.polyfazer.locations.LocationDetailActivity
import com.syvarex.android.polyfazer.model.Cdr
import com.syvarex.android.polyfazer.model.PaymentMethod
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter
import java.math.RoundingMode
import java.text.SimpleDateFormat

class SessionHistoryAdapter(context: Context) : ItemArrayAdapter<Cdr>(context) {
    /**
     * Set through setOnDownloadClickedListener. While it is null, taps on the invoice button do
     * nothing.
     */
    private var onDownloadInvoiceClickedListener: ((Cdr) -> Unit)? = null
    /**
     * Public and mutable so a caller can add positions. getView reads and removes them.
     */
    val initialExpandedPositions: ArrayList<Int> = arrayListOf()

    /**
     * Caches a row's child views so a reused row skips the findViewById lookups. It is stored in
     * the row's tag.
     */
    private inner class ViewHolder {
        lateinit var cost: TextView
        lateinit var date: TextView
        lateinit var startTime: TextView
        lateinit var duration: TextView
        lateinit var amount: TextView
        lateinit var paymentState: TextView
        lateinit var expandArrow: ImageView
        lateinit var expandView: View
        lateinit var promoCode: TextView
        lateinit var promoCodeRow: View
        lateinit var cardNumberRow: View
        lateinit var cardNumber: TextView
        lateinit var invoiceButton: Button
        lateinit var stationName: TextView
        lateinit var graphButton: Button
        lateinit var buttonStretcher1: View
        lateinit var freeParkingButton: Button
        lateinit var buttonStretcher2: View
        lateinit var durationLabel: TextView
        // The setter keeps the arrow icon and the detail panel in step with the flag. expandArrow
        // and expandView must be assigned before the first set, or lateinit throws.
        var expanded: Boolean = false
            set(value) {
                field = value
                expandArrow.setImageResource(if (value) R.drawable.ic_roll_up else R.drawable.ic_roll_down)
                expandView.visibility = if (value) View.VISIBLE else View.GONE
            }

        fun toggle() {
            expanded = !expanded
        }
    }

    /**
     * sort calls notifyDataSetChanged, so the list refreshes once the order is restored.
     */
    override fun addAll(newItems: List<Cdr>) {
        super.addAll(newItems)
        sort()
    }

    override fun addItem(item: Cdr) {
        super.addItem(item)
        sort()
    }

    // newest sessions first
    private fun sort() {
        // Multiplying by -1 flips the order. If c1 is later, compareTo gives 1, which becomes -1,
        // so c1 moves ahead. Equal times stay 0 and keep their relative order.
        items.sortWith { c1, c2 -> c1.createdOn.compareTo(c2.createdOn) * -1 }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // The row is inflated against the parent for layout params but not attached. The list
            // attaches it.
            view = LayoutInflater.from(context).inflate(R.layout.charging_history_list_item, viewGroup, false)
            holder = ViewHolder()
            holder.amount = view.findViewById<TextView>(R.id.textChargeAmount)
            holder.cost = view.findViewById<TextView>(R.id.text_cost)
            holder.date = view.findViewById<TextView>(R.id.date)
            holder.startTime = view.findViewById<TextView>(R.id.text_charge_start_time)
            holder.duration = view.findViewById<TextView>(R.id.text_charge_duration)
            holder.expandArrow = view.findViewById<ImageView>(R.id.image_arrow)
            holder.promoCode = view.findViewById<TextView>(R.id.text_promo_code)
            holder.promoCodeRow = view.findViewById(R.id.containerPromoCode)
            holder.cardNumberRow = view.findViewById(R.id.credit_card_number_item)
            holder.expandView = view.findViewById(R.id.expanded_menu)
            holder.paymentState = view.findViewById<TextView>(R.id.text_order_state)
            holder.cardNumber = view.findViewById<TextView>(R.id.textCreditCardNumber)
            holder.invoiceButton = view.findViewById<Button>(R.id.button_invoice)
            holder.stationName = view.findViewById<TextView>(R.id.textLocationName)
            holder.graphButton = view.findViewById<Button>(R.id.button_graph)
            holder.freeParkingButton = view.findViewById<Button>(R.id.button_free_parking)
            holder.buttonStretcher1 = view.findViewById(R.id.stretcher_1)
            holder.buttonStretcher2 = view.findViewById(R.id.stretcher_2)
            holder.durationLabel = view.findViewById<TextView>(R.id.labelChargeDuration)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val item = getClassItem(position)
        // Shows the abbreviated month and day without the year, in the device's locale.
        holder.date.text = DateUtils.formatDateTime(context, item.createdOn.time, DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR)
        // Uses the shared short style, so this field carries both date and time.
        holder.startTime.text = dateTimeFormat.format(item.createdOn)
        if (item.isReservation) {
            holder.amount.text = context.getString(R.string.text_reservation)
        } else {
            // The unit falls back to "kWh" when there is no location or no unit name.
            holder.amount.text = "${item.totalEnergy} ${item.location?.energyUnitName ?: "kWh"}"
        }
        // Rounds half up to two places, so 3.456 shows as "3.46" before the currency.
        // toPlainString avoids exponent notation.
        holder.cost.text = "${item.totalCost.setScale(2, RoundingMode.HALF_UP).toPlainString()} ${item.currency}"
        holder.duration.text = TextUtils.getDurationBreakdown(item.durationSeconds)
        holder.durationLabel.setText(if (item.isReservation) R.string.label_reservation_duration else R.string.label_charge_duration)
        // Black is used when the record has no state. An empty name is used in the same case
        // below.
        holder.paymentState.setTextColor(item.state?.getStateColor(context) ?: ContextCompat.getColor(context, android.R.color.black))
        holder.paymentState.text = item.state?.getLocalizedName(context) ?: ""
        // Applying the record's flag restores the open or closed state on reused rows.
        holder.expanded = item.isExpanded
        holder.stationName.text = item.location?.name ?: ""
        // Listeners are set again on every bind, so a reused row never acts on the item it showed
        // before. This tap does nothing when the location is null.
        holder.stationName.setOnClickListener {
            item.location?.let { context.startActivity(LocationDetailActivity.newIntent(context, it.locationID)) }
        }

        holder.promoCodeRow.visibility = if (item.promoCode != null) View.VISIBLE else View.GONE
        item.promoCode?.let {
            holder.promoCode.text = it.code
        }

        val paymentMethod: PaymentMethod? = item.paymentMethod
        // The card row is hidden when there is no payment method or its masked number is null or
        // empty.
        holder.cardNumberRow.visibility = if (paymentMethod != null && TextUtils.isNotNullOrEmpty(paymentMethod.maskedNumber)) View.VISIBLE else View.GONE
        paymentMethod?.let {
            holder.cardNumber.text = paymentMethod.maskedNumber
        }
        // A positive sequenceID shows the invoice button. The first stretcher takes its place
        // otherwise, since the two visibilities are always opposite.
        holder.invoiceButton.visibility = if (item.sequenceID > 0) View.VISIBLE else View.GONE
        holder.buttonStretcher1.visibility = if (item.sequenceID > 0) View.GONE else View.VISIBLE
        holder.invoiceButton.setOnClickListener {
            onDownloadInvoiceClickedListener?.invoke(item)
        }
        holder.graphButton.setOnClickListener {
            context.startActivity(ChargingGraphActivity.newIntent(context, item))
        }
        holder.graphButton.visibility = if (item.isReservation) View.GONE else View.VISIBLE

        holder.freeParkingButton.visibility = if (item.freeParkingState == Cdr.FreeParkingState.AVAILABLE) View.VISIBLE else View.GONE
        // Like the pair above, the second stretcher fills the space whenever free parking is not
        // AVAILABLE.
        holder.buttonStretcher2.visibility = if (item.freeParkingState == Cdr.FreeParkingState.AVAILABLE) View.GONE else View.VISIBLE
        holder.freeParkingButton.setOnClickListener {
            context.startActivity(RedeemFreeParkingActivity.newIntent(context, item.cdrID, null))
        }

        // Each listed position expands once, on its first bind, and is then removed. Positions
        // refer to the list after sorting; the item's flag is set too, so it stays expanded.
        if (initialExpandedPositions.contains(position)) {
            // toggle flips the state just taken from the record, so a listed row that was already
            // open closes. Copying holder.expanded back keeps the record in step.
            holder.toggle()
            item.isExpanded = holder.expanded
            initialExpandedPositions.remove(position)
        }
        view.setOnClickListener { v ->
            holder.toggle()
            // The holder and the record both flip, so they stay equal because the holder was set
            // from the record. notifyDataSetChanged rebinds the rows afterwards.
            item.isExpanded = !item.isExpanded
            notifyDataSetChanged()
            // The click is then passed on to the base adapter's listener, if one is set.
            onItemClickListener?.invoke(v, item, position)
        }

        return view
    }

    fun setOnDownloadClickedListener(listener: ((Cdr) -> Unit)?) {
        onDownloadInvoiceClickedListener = listener
    }

    companion object {
        /**
         * A single formatter, shared by all instances, built once with the default locale when the
         * class loads.
         */
        private val dateTimeFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT)
    }
}
