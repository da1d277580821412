/*
 * Renders connector descriptions as a list with one text row per item, reusing recycled rows
 * through a holder kept in each view's tag. Each row shows the item's styled text when it has one.
 * Otherwise it shows the plain text, prefixed by a count once that count is above one.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class ConnectorInfoAdapter(context: Context): ItemArrayAdapter<ConnectorInfoAdapter.ConnectorInfo>(context) {

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_tariff_detail, viewGroup, false)
            holder = ViewHolder()
            holder.text = view.findViewById(R.id.text_tariff_description) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val item = getClassItem(position)
        // Styled text takes precedence, so an item with spanned set never shows its count.
        if (item.spanned != null) {
            holder.text.text = item.spanned
        } else {
            holder.text.text = item.getTextWithNumber()
        }
        return view
    }

    inner class ViewHolder() {
        lateinit var text: TextView
    }

    data class ConnectorInfo(val text: String, val spanned: Spanned? = null,
                             var num: Int = 1) {

        fun incrementNumber() {
            num++
        }

        fun getTextWithNumber(): String {
            // For example, num 3 with text "Type 2" gives "3x Type 2", while num 1 or less gives
            // the text alone.
            return if (num > 1) "${num}x $text"
                else text
        }
    }
}
