/*
 * Shows each BigDecimal amount as a button labelled with the plain number and the currency. Rows
 * are recycled through a ViewHolder kept in the row's tag, and taps on the label go to
 * onItemClickListener.
 */
package com.syvarex.android.polyfazer.charging.control

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

import java.math.BigDecimal

/**
 * Adapter for suggested authorization amounts.
 */
class AuthorizationAmountAdapter(context: Context, val currency: String) : ItemArrayAdapter<BigDecimal>(context) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder

        // A holder is made only for a new row. A recycled row already carries one in its tag, so
        // the cast below relies on every row having come from this branch.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_authorization_amount, parent, false)
            holder = ViewHolder()
            holder.text = convertView!!.findViewById(R.id.button)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val value = getClassItem(position)
        // toPlainString avoids exponent notation, so 1E+1 shows as 10 followed by the currency.
        holder.text.text = value.toPlainString() + " " + currency
        // The listener is replaced on each bind, so a recycled row reports its current value and
        // position rather than those of its earlier item.
        holder.text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onItemClickListener?.invoke(convertView, value, position)
            }
        })

        return convertView
    }

    inner class ViewHolder {
        lateinit var text: TextView
    }
}
