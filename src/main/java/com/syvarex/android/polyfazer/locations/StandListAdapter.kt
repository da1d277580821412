/*
 * Turns a Location's EVSEs into one flat list of header rows and connector rows, then draws each
 * row. Building the list happens once, in init: addAllEvseConnectors filters the EVSEs, groups
 * them by physical reference, sorts each group by channel and passes the result to the base
 * adapter with addAll. getView picks a path by getItemViewType: headers go to getHeaderView, and
 * connector rows fill a reused ViewHolder, including a status block that shows a green, yellow or
 * red state. Each view type keeps its child views in a holder stored in the row's tag, so a
 * recycled row must always come from the same type.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.fcm.chat.ContactDriverActivity
import com.syvarex.android.polyfazer.model.location.Connector
import com.syvarex.android.polyfazer.model.location.EVSE
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

/**
 * location is kept as a field because getView reads its energyUnitName for tariff text, while
 * physicalReference is used only once, in init.
 */
class StandListAdapter(
        context: Context,
        private val location: Location,
        physicalReference: String?
) : ItemArrayAdapter<StandListAdapter.StandListItem?>(context) {

    /**
     * Open base type so the one list can hold both headers and connector rows; getItemViewType
     * tells them apart by runtime type.
     */
    open inner class StandListItem
    /**
     * Holds the EVSE together with the connector, because a row shows EVSE data (status, active
     * session, phone) next to connector data.
     */
    inner class ConnectorItem(val evse: EVSE, var connector: Connector) : StandListItem()

    /**
     * An empty physicalReference marks the header placed above EVSEs that have no physical
     * reference.
     */
    private inner class HeaderItem(val physicalReference: String) : StandListItem()

    init {
        val evses: List<EVSE> = location.getEvses(physicalReference)
        /**
         * Runs in init, so the items are in the adapter before the first getView call.
         */
        addAllEvseConnectors(evses)
    }

    // Groups EVSEs by physical reference (ungrouped ones go last under an empty header),
    // sorts each group by channel and adds a header item followed by its connector items
    private fun addAllEvseConnectors(evses: List<EVSE>) {
        val physicalReferenceGroupedEvses: MutableMap<String, MutableList<EVSE>> = HashMap()
        val physicalReferenceLessEvses: MutableList<EVSE> = ArrayList()
        val evsesWithConnectors: MutableList<EVSE> = ArrayList()
        for (evse in evses) {
            val connectors = evse.connectors
            // An EVSE counts only if it has connectors and passes hasAtLeastOneValidConnector; an
            // EVSE that fails gets neither a header nor rows.
            if (connectors.isNotEmpty() && evse.hasAtLeastOneValidConnector()) {
                evsesWithConnectors.add(evse)
            }
        }
        for (evse in evsesWithConnectors) {
            // Both null and empty references go to the ungrouped list, which is added last.
            if (TextUtils.isNullOrEmpty(evse.physicalReference)) {
                physicalReferenceLessEvses.add(evse)
            } else {
                // The bucket for a reference is created the first time that reference appears, so
                // later EVSEs with the same reference join it.
                if (physicalReferenceGroupedEvses[evse.physicalReference] == null) {
                    physicalReferenceGroupedEvses[evse.physicalReference] = ArrayList()
                }
                val evsesList = physicalReferenceGroupedEvses[evse.physicalReference]
                evsesList?.add(evse)
            }
        }
        // Sorts by channel, lowest first; for example channels 3, 1, 2 become 1, 2, 3. EVSEs with
        // equal channels keep their input order, because sortWith is stable.
        physicalReferenceLessEvses.sortWith { evse1: EVSE, evse2: EVSE ->
            if (evse1.channel == evse2.channel) {
                0
            } else if (evse1.channel < evse2.channel) {
                -1
            } else 1
        }
        // Each grouped bucket is sorted the same way, but only inside itself.
        for (evseGroup in physicalReferenceGroupedEvses.values) {
            evseGroup.sortWith { evse1: EVSE, evse2: EVSE ->
                if (evse1.channel == evse2.channel) {
                    0
                } else if (evse1.channel < evse2.channel) {
                    -1
                } else 1
            }
        }
        val listItems = ArrayList<StandListItem?>()
        // physicalReferenceGroupedEvses is a HashMap, so the order of the groups relative to each
        // other is not set by their reference or by input order.
        for ((physicalReference, physicalGroupEvses) in physicalReferenceGroupedEvses) {
            // The header is added before the per-connector filter below runs.
            listItems.add(HeaderItem(physicalReference))
            for (evse in physicalGroupEvses) {
                for (connector in evse.connectors) {
                    // Only connectors with both a tariff and a standard become rows; other
                    // connectors of the same EVSE are skipped.
                    if (connector.tariff != null && connector.standard != null) {
                        listItems.add(ConnectorItem(evse, connector))
                    }
                }
            }
        }
        // The empty-reference header is added only when at least one EVSE lacks a reference.
        if (physicalReferenceLessEvses.isNotEmpty()) {
            listItems.add(HeaderItem(""))
            for (evse in physicalReferenceLessEvses) {
                for (connector in evse.connectors) {
                    if (connector.tariff != null && connector.standard != null) {
                        listItems.add(ConnectorItem(evse, connector))
                    }
                }
            }
        }
        // Everything is handed to the base adapter in one call, after it has been fully built.
        addAll(listItems)
    }

    /**
     * 1 marks a header and 0 a connector row; both must stay below getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int = if (getItem(position) is HeaderItem) 1 else 0

    private fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: HeaderViewHolder
        val retView: View
        // A new row is inflated only when no recycled view is given. Otherwise the holder comes
        // from the tag, and the cast works because only header-type views are passed back here.
        if (convertView == null) {
            retView = LayoutInflater.from(context).inflate(R.layout.standlist_header_item, parent, false)
            viewHolder = HeaderViewHolder()
            viewHolder.text = retView.findViewById(R.id.text_value)
            retView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as HeaderViewHolder
            retView = convertView
        }
        // This cast works because getView sends only type-1 positions to this method.
        val header = getClassItem(position) as HeaderItem
        viewHolder.text.text = header.physicalReference
        return retView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (getItemViewType(position) == 1) {
            return getHeaderView(position, convertView, parent)
        }
        val retView: View
        val holder: ViewHolder
        if (convertView == null) {
            retView = LayoutInflater.from(context).inflate(R.layout.stand_list_item, parent, false)
            holder = ViewHolder()
            holder.availableCircle = retView.findViewById(R.id.image_stand_available)
            holder.outletCharacter = retView.findViewById(R.id.text_evse_character)
            holder.stateButton = retView.findViewById(R.id.textOutletState)
            holder.techInfo = retView.findViewById(R.id.text_outlet_tech_info)
            holder.connectorType = retView.findViewById(R.id.image_connector_type)
            holder.tariffText = retView.findViewById(R.id.textTariff)
            holder.outputPower = retView.findViewById(R.id.text_output_power)
            holder.containerOutputPower = retView.findViewById(R.id.container_output_power)
            holder.containerPhone = retView.findViewById(R.id.container_phone)
            holder.phoneNumber = retView.findViewById(R.id.text_phone)
            holder.containerReservation = retView.findViewById(R.id.containerReservation)
            retView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            retView = convertView
        }
        // Header positions have already returned above, so this position holds a ConnectorItem.
        val item = getClassItem(position) as ConnectorItem
        val evse = item.evse
        val connector = item.connector
        holder.outletCharacter.text = connector.positionLetter
        // The power is rounded before the check: 0.4 rounds to 0 and hides the block, and 7.6
        // shows "8". INVISIBLE keeps the block's space in the layout.
        if (Math.round(connector.powerOutput) > 0) {
            holder.outputPower.text = Math.round(connector.powerOutput).toString()
            holder.containerOutputPower.visibility = View.VISIBLE
        } else {
            holder.containerOutputPower.visibility = View.INVISIBLE
        }
        // Clearing first stops a recycled row from keeping the previous connector's icon or a load
        // still in progress; with no details or no URI, the image stays empty.
        Glide.with(context).clear(holder.connectorType)
        if (connector.standardDetails != null) {
            val connectorImageUri = connector.standardDetails!!.getIconUri(context)
            connectorImageUri?.let {
                Glide.with(context).load(it).into(holder.connectorType)
            }
        }
        holder.tariffText.text = if (connector.tariff != null) connector.tariff!!.getTextDescription(context, location.energyUnitName) else ""
        // trim removes the joining space when one of the two texts is empty.
        holder.techInfo.text = (connector.getOutletTypeText(context) + " " + connector.getVoltageAndAmperageText()).trim()
        // The item callback is set again on every bind because rows are recycled; in the
        // contact-driver case it is replaced further down.
        holder.stateButton.setOnClickListener { v: View? -> onItemClickListener?.invoke(v!!, item, position) }
        holder.containerPhone.visibility = if (evse.controlPhoneNumber != null) View.VISIBLE else View.GONE
        // OR-ing the flag keeps any other paint flags and has no extra effect when a row is bound
        // again.
        holder.phoneNumber.paintFlags = holder.phoneNumber.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        holder.phoneNumber.text = TextUtils.notNullOrElse(evse.controlPhoneNumber, "")
        holder.containerReservation.visibility = if (connector.reservationSupported) View.VISIBLE else View.GONE
        // set state info
        if ((evse.status == EVSE.Status.AVAILABLE || evse.status == EVSE.Status.CHARGING) && connector.available) {
            if (evse.activeSession == null && evse.status != EVSE.Status.CHARGING) {
                holder.availableCircle.setBackgroundResource(R.drawable.shape_circle_green)
                holder.stateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outlet_state_available, 0, 0, 0)
                holder.stateButton.setText(R.string.text_outlet_available)
                holder.stateButton.setTextColor(ContextCompat.getColor(context, R.color.color_primary))
            } else {
                // if we have active session, if its for us, show different statement, if its for someone else, show message
                holder.availableCircle.setBackgroundResource(R.drawable.shape_circle_yellow)
                if (evse.activeSession != null) {
                    // A guest user, or the user who owns the session, sees "charge in progress";
                    // anyone else gets a button to contact the driver.
                    if ((context.applicationContext as CustomApplication).mainUser.isGuest || (context.applicationContext as CustomApplication).mainUser.userID == evse.activeSession!!.userID) {
                        holder.stateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        holder.stateButton.setText(R.string.text_charge_in_progress)
                        holder.stateButton.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                    } else {
                        holder.stateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outlet_state_message, 0, 0, 0)
                        holder.stateButton.setText(R.string.button_contact_driver)
                        holder.stateButton.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                        // This replaces the listener set earlier, so a tap opens
                        // ContactDriverActivity for the session instead of calling the item
                        // callback.
                        holder.stateButton.setOnClickListener { v: View? -> context.startActivity(ContactDriverActivity.newIntent(context, evse.activeSession)) }
                    }
                } else {
                    holder.stateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    holder.stateButton.setText(R.string.text_charge_in_progress)
                    holder.stateButton.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                }
            }
        } else {
            holder.availableCircle.setBackgroundResource(R.drawable.shape_circle_red)
            holder.stateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outlet_state_unavailable, 0, 0, 0)
            holder.stateButton.setText(R.string.unavailable)
            holder.stateButton.setTextColor(ContextCompat.getColor(context, R.color.red))
        }
        // The row click is attached only if a listener exists at bind time. The item is looked up
        // by position when the tap happens.
        onItemClickListener?.let { listener ->
            retView.setOnClickListener { view: View? -> listener.invoke(view!!, getClassItem(position), position) }
        }
        return retView
    }

    /**
     * Two types, header and connector, so the list keeps separate recycle pools and never mixes
     * their holders.
     */
    override fun getViewTypeCount(): Int = 2

    /**
     * These fields are set right after inflation in getView; reading one before that throws.
     */
    private inner class ViewHolder {
        lateinit var availableCircle: View
        lateinit var outletCharacter: TextView
        lateinit var outputPower: TextView
        lateinit var stateButton: TextView
        lateinit var techInfo: TextView
        lateinit var connectorType: ImageView
        lateinit var tariffText: TextView
        lateinit var containerOutputPower: View
        lateinit var containerPhone: View
        lateinit var phoneNumber: TextView
        lateinit var containerReservation: View
    }

    private inner class HeaderViewHolder {
        lateinit var text: TextView
    }

}
