/*
 * Shows each Vehicle as a row with its name, model name, battery and range text, and a thumbnail
 * loaded by Glide. getView reuses a recycled row when one is supplied and reads its cached
 * ViewHolder from the view tag. Each bind cancels any earlier Glide request on the image and shows
 * the progress view. The request listener hides that view once loading succeeds or fails. Tapping
 * a row passes the view, the vehicle and its position to the item click listener, if one is set.
 */
package com.syvarex.android.polyfazer.vehicle

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class VehicleListAdapter(context: Context) : ItemArrayAdapter<Vehicle>(context) {

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        // Only a fresh row inflates the layout and looks up its child views, and the holder kept
        // in the tag lets a recycled row skip both steps.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.vehicle_list_item, viewGroup, false)

            holder = ViewHolder()
            holder.name = view.findViewById(R.id.textName)
            holder.image = view.findViewById(R.id.image)
            holder.modelName = view.findViewById(R.id.textModelName)
            holder.info = view.findViewById(R.id.textInfo)
            holder.progress = view.findViewById(R.id.imageProgress)
            view.tag = holder
        } else {

            view = convertView
            // The cast holds because every row comes from the branch above, which always stores
            // this ViewHolder in the tag.
            holder = convertView.tag as ViewHolder
        }

        val vehicle: Vehicle = getClassItem(position)

        holder.name.text = vehicle.name
        // A null model name becomes an empty string, so a recycled row does not keep the previous
        // vehicle's text.
        holder.modelName.setText(vehicle.vehicleTemplate.modelName?:"")
        // toInt drops the fraction, so a capacity of 75.9 and a range of 450.0 show as "75 kWh/450
        // km".
        holder.info.text = "${vehicle.batteryCapacity.toInt()} kWh/${vehicle.rangeKm.toInt()} km"

        // A recycled row may still have a request running for the vehicle it showed before, and
        // clearing it keeps that image out of this row.
        Glide.with(context)
                .clear(holder.image)

        holder.progress.visibility = View.VISIBLE

        Glide.with(context)
                .load(GlideUtils.getGlideUrl(vehicle.vehicleTemplate.getThumbnailUrl(context, vehicle.color), context))
                .listener(object: RequestListener<Drawable> {

                    override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                    ): Boolean {
                        holder.progress.visibility = View.GONE
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false
                    }

                    override fun onResourceReady(

                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                    ): Boolean {
                        holder.progress.visibility = View.GONE
                        // Returning false lets Glide put the drawable into holder.image itself, so
                        // the listener only hides the spinner.
                        return false
                    }

                })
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


    /**
     * Caches the row's child views; all fields are assigned when the row is inflated, before any
     * bind reads them.
     */
    private class ViewHolder {
        lateinit var image: ImageView
        lateinit var name: TextView
        lateinit var modelName: TextView
        lateinit var info: TextView
        lateinit var progress: View
    }

}
