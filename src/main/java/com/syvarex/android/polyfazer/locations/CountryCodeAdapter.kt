/*
 * Shows country codes as a checkbox list whose checked state lives on each selection item rather
 * than on the views, so recycled rows redraw correctly. A checkbox change writes the new state
 * back to its item and then informs the single optional listener set through setListener. checkAll
 * marks every item as selected and asks the list to redraw.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.CountryCode
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class CountryCodeAdapter(context: Context)
    : ItemArrayAdapter<CountryCodeAdapter.CountryCodeSelectionItem>(context) {

    private var listener: OnCountryCodeCheckedChangedListener? = null

    /**
     * Only the items change here, and the redraw binds each checkbox while its listener is
     * detached, so the listener is not told about these selections.
     */
    fun checkAll() {
        for (item in items) {
            item.isSelected = true
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_outlet_type, parent, false)
            holder = ViewHolder()
            holder.checkbox = view.findViewById(R.id.checkbox) as CheckBox
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val item = getClassItem(position)

        // Detach the listener of a recycled view so it doesn't update the previous item
        holder.checkbox.setOnCheckedChangeListener(null)
        holder.checkbox.isChecked = item.isSelected
        // The item captured here is the one bound now, so later taps on this reused row update
        // that item and not one it showed before.
        holder.checkbox.setOnCheckedChangeListener( object : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                item.isSelected = isChecked
                if (listener != null) {
                    listener!!.onCheckedChanged(item.countryCode, isChecked)
                }
            }
        })
        holder.checkbox.setText(item.countryCode.getLocalizedText(context))

        return view
    }

    fun setListener(listener: OnCountryCodeCheckedChangedListener) {
        this.listener = listener
    }

    /**
     * isSelected is mutable so that both the checkbox callback and checkAll can change it in
     * place.
     */
    class CountryCodeSelectionItem(val countryCode: CountryCode, var isSelected: Boolean)

    interface OnCountryCodeCheckedChangedListener {
        fun onCheckedChanged(countryCode: CountryCode, isChecked: Boolean)
    }

    private inner class ViewHolder{
        lateinit var checkbox: CheckBox
    }
}
