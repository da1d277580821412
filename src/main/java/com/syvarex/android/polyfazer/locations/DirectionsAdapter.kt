/*
 * Lists display texts as rows. A row is inflated only when no recycled view is given; otherwise
 * the holder is read back from the view's tag.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.DisplayText
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class DirectionsAdapter(context: Context) : ItemArrayAdapter<DisplayText>(context) {

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // The parent is passed with attachToRoot false, so the row gets its layout parameters
            // while the list itself does the adding.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_location_direction, viewGroup, false)
            holder = ViewHolder()
            holder.text = view.findViewById(R.id.textDirection) as TextView
            view.tag = holder
        } else {
            view = convertView
            // Only views inflated by this adapter carry a ViewHolder tag; a view with any other
            // tag would make this cast throw.
            holder = view.tag as ViewHolder
        }

        val item = getClassItem(position)
        holder.text.text = item.text
        return view
    }

    private inner class ViewHolder() {
        lateinit var text: TextView
    }
}
