/*
 * Fills a list-style view with image thumbnails, reusing inflated item views through a holder
 * stored in each view's tag. Each bind loads the item's thumbnail with Glide, through a URL built
 * by GlideUtils. Tapping an image opens ImageDetailActivity with the whole item list and the
 * tapped position.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.Image
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class StationImagesAdapter(context: Context)
    : ItemArrayAdapter<Image>(context) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?
        val holder: ViewHolder
        if (convertView == null) {
            // This a new view we inflate the new layout
            view = LayoutInflater.from(context).inflate(R.layout.station_gallery_item, parent, false)
            val image = view.findViewById<ImageView>(R.id.image)
            holder = ViewHolder(image)
            view.tag = holder
        } else {
            // Not a first use of this view
            view = convertView
            // Every view inflated here gets a holder in its tag, so a recycled view can be cast
            // back safely.
            holder = view.tag as ViewHolder
        }

        val thumbnail = getClassItem(position).getThumbnail(context)
        Glide.with(context)
                .load(GlideUtils.getGlideUrl(thumbnail, context))
                .into(holder.image)

        // The listener is set again on each bind, so a recycled view opens the image at its
        // current position rather than the one it first showed.
        holder.image.setOnClickListener {
            context.startActivity(ImageDetailActivity.newIntent(context, items, position))
        }

        return view
    }


    data class ViewHolder(val image: ImageView)
}
