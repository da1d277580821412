/*
 * Lists VehicleTemplates by brand and model name with a thumbnail, and narrows the list whenever
 * the search string changes. Setting searchString runs filter, which rebuilds the shown items from
 * originalItems and notifies the list view. getView binds rows through a cached ViewHolder and
 * loads each thumbnail for R.color.color_primary. It also forwards row clicks to the item click
 * listener.
 */
package com.syvarex.android.polyfazer.vehicle

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.vehicle.VehicleTemplate
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class VehicleTemplateListAdapter(context: Context) : ItemArrayAdapter<VehicleTemplate>(context) {

    var searchString: String? = null
        set(value) {
            field = value
            // Filtering runs on every assignment, including null, so clearing the search brings
            // back the full list.
            filter()
        }

    // Keeps templates whose brand, model or name contains the search string (case-insensitive)
    private fun filter() {
        clearFilter()

        val filtered = mutableListOf<VehicleTemplate>()
        // The loop reads originalItems rather than the items now shown, so a shorter query brings
        // back templates that a longer one removed.
        val iterator = originalItems.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // A null or empty query keeps every template; otherwise a match in any of the three
            // fields is enough, ignoring case, so "van" keeps a template whose model name is
            // "Cargo VAN". A null brand or model name counts as no match.
            if ((!TextUtils.isNotNullOrEmpty(searchString))
                    || next.brandName?.contains(searchString?:"", true)?:false
                    || next.modelName?.contains(searchString?:"", true)?:false
                    || next.name.contains(searchString?:"", true)
            ) {
                filtered.add(next)
            }
        }

        addAllFilter(filtered)
        // Without this, the ListView goes on drawing the rows from before the filter.
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.vehicle_template_list_item, viewGroup, false)

            holder = ViewHolder()
            holder.name = view.findViewById(R.id.textName)
            holder.image = view.findViewById(R.id.image)
            holder.info = view.findViewById(R.id.textInfo)
            view.tag = holder
        } else {

            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val vehicleTemplate: VehicleTemplate = getClassItem(position)

        holder.name.text = vehicleTemplate.brandName
        holder.info.text = vehicleTemplate.modelName

        // Clearing first stops any request still running for the template this recycled row showed
        // before.
        Glide.with(context)
                .clear(holder.image)

        Glide.with(context)
                .load(GlideUtils.getGlideUrl(vehicleTemplate.getThumbnailUrl(context, R.color.color_primary), context))
                .into(holder.image)

        onItemClickListener?.let { listener ->
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener(v, getClassItem(position), position)
                }
            })
        }

        return view
    }


    private class ViewHolder {
        lateinit var image: ImageView
        lateinit var name: TextView
        lateinit var info: TextView
    }

}
