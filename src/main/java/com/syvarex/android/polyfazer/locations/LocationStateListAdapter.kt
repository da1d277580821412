/*
 * Backs a list view of location states that are filtered, sorted and, when sorted by distance,
 * split into near and far sections. Each add, search change or new device location rebuilds the
 * filtered items from originalItems through LocationFilter, then reapplies the active sort, which
 * strips and reinserts the HeaderItem marker rows. getView draws header rows (view type 1) from
 * their own layout and regular rows (type 0) through a recycled ViewHolder, showing a distance
 * only once a device location is known. The chosen sort type is stored in the default shared
 * preferences and read back on construction.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.location.Location
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.location.LocationFilter
import com.syvarex.android.polyfazer.model.location.LocationState
import com.syvarex.android.polyfazer.model.location.Location.Status.BROKEN
import com.syvarex.android.polyfazer.model.location.Location.Status.BUSY
import com.syvarex.android.polyfazer.model.location.Location.Status.CLOSED
import com.syvarex.android.polyfazer.model.location.Location.Status.OPEN
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter
import java.text.DecimalFormat
import java.util.Collections

class LocationStateListAdapter(context: Context) : ItemArrayAdapter<LocationState>(context) {
    /**
     * Device position used for distances, filtering and headers; while it is null no distance is
     * shown and DISTANCE_ASCENDING sorting does nothing.
     */
    var location: Location? = null

    /**
     * Read only inside sort, so turning it off affects the list from the next sort onward.
     */
    private var headersEnabled = true

    /**
     * Assigning any value, null included, at once re-filters and re-sorts through filter().
     */
    var searchString: String? = null
        set(value) {
            field = value
            filter()
        }

    /**
     * Changed by sort; the init block replaces this starting value with the stored one.
     */
    var activeSortType = SortType.NO_SORT


    enum class HeaderType {
        NEAR,
        FAR
    }

    /**
     * Marker row mixed into items; getItemViewType and sort recognise it by type, and sort never
     * reads its coordinates.
     */
    private data class HeaderItem(val itemType: HeaderType = HeaderType.NEAR) : LocationState()


    /**
     * Compares distances in metres to the current location, read at compare time, so a new
     * location changes the order on the next sort.
     */
    private val distanceComparator =
        java.util.Comparator<LocationState> { first, second ->
            first.coordinates.location.distanceTo(location).compareTo(
                second.coordinates.location.distanceTo(
                    location
                )
            )
        }


    /**
     * Case-insensitive; a null first name compares as an empty string.
     */
    private val nameComparator = java.util.Comparator<LocationState> { first, second ->
        TextUtils.notNullOrElse(first.name, "").compareTo(second.name, true)
    }

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultValue = SortType.DISTANCE_ASCENDING
        val value = prefs.getString(PREFERENCE_LAST_SORT_TYPE, defaultValue.name)
        // With no stored value the DISTANCE_ASCENDING default is used; NAME_ASCENDING applies only
        // if getString returns null.
        this.activeSortType = value?.let { SortType.valueOf(it) } ?: SortType.NAME_ASCENDING
    }

    fun disableHeaders() {
        headersEnabled = false
        // Headers already in items stay until the next sort removes them.
        notifyDataSetChanged()
    }


    override fun getViewTypeCount(): Int {
        // Matches the two values getItemViewType returns, so ListView keeps separate recycle pools
        // for headers and rows.
        return 2
    }


    /**
     * Adds to the unfiltered list, then re-derives the filtered, sorted items so the new state
     * lands in the right place and section.
     */
    override fun addItem(item: LocationState) {
        originalItems.add(item)
        applyFilters()
        sort(activeSortType)
        notifyDataSetChanged()
    }

    override fun addAll(newItems: List<LocationState>) {
        originalItems.addAll(newItems)
        applyFilters()
        sort(activeSortType)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewType = getItemViewType(position)
        if (viewType == 1) {
            // Header rows are inflated anew on each call rather than reusing convertView.
            convertView = LayoutInflater.from(context).inflate(R.layout.station_header_item, parent, false)
            val textView = convertView.findViewById<TextView>(R.id.text_station_list_header_title)
            when ((getClassItem(position) as HeaderItem).itemType) {
                HeaderType.NEAR -> textView.setText(R.string.text_station_list_header_near)
                // The far title is formatted with FAR_LIMIT_KM so the text names the same
                // threshold sort uses.
                HeaderType.FAR -> textView.text = context.getString(R.string.text_station_list_header_far, FAR_LIMIT_KM)
            }
            return convertView
        }
        var viewHolder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.station_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder.textView = convertView.findViewById(R.id.station_name)
            viewHolder.distanceField = convertView.findViewById(R.id.station_distance)
            viewHolder.navigateButton = convertView.findViewById(R.id.button_station_navigate)
            viewHolder.stationImage = convertView.findViewById(R.id.image_station)
            viewHolder.stationID = convertView.findViewById(R.id.text_station_id)
            viewHolder.devBackground = convertView.findViewById(R.id.view_development)
            convertView.tag = viewHolder
        }

        val location = getClassItem(position)
        // Also reached for a recycled row, whose tag still holds the holder made when it was
        // inflated.
        viewHolder = convertView!!.tag as ViewHolder

        // Set again on every bind so a recycled row navigates to the state it now shows.
        viewHolder.navigateButton.setOnClickListener { location.navigateTo(context) }
        if (this.location != null) {
            viewHolder.setDistance(location.coordinates.location.distanceTo(this.location))
        }

        viewHolder.devBackground.visibility = if (location.isDevelopment) View.VISIBLE else View.GONE

        // A null status clears the badge background with resource 0; a status outside the listed
        // ones leaves the background as it was.
        location.status?.let {
            when (it) {
                BROKEN, CLOSED -> viewHolder.stationID.setBackgroundResource(R.drawable.shape_circle_red)
                OPEN -> viewHolder.stationID.setBackgroundResource(R.drawable.shape_circle_green)
                BUSY -> viewHolder.stationID.setBackgroundResource(R.drawable.shape_circle_yellow)
                else -> {
                }
            }
        } ?: viewHolder.stationID.setBackgroundResource(0)
        viewHolder.textView.text = location.name
        // Clearing cancels any load started for the row's previous state, so an older image cannot
        // replace the placeholder set next.
        Glide.with(context).clear(viewHolder.stationImage)
        viewHolder.stationImage.setImageResource(R.drawable.station_image_placeholder_thumb)
        location.firstImage?.let {
            Glide.with(context)
                .load(GlideUtils.getGlideUrl(it.getThumbnail(context), context))
                .apply(RequestOptions().placeholder(R.drawable.station_image_placeholder_thumb))
                .into(viewHolder.stationImage)
        }
        onItemClickListener?.let { listener ->
            convertView.setOnClickListener { view ->
                listener.invoke(view, location, position)
            }
        }

        return convertView
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is HeaderItem) {
            1
        } else {
            0
        }
    }

    private fun applyFilters() {
        // Starts from an empty filtered list each time so states that no longer pass the filter do
        // not linger.
        clearFilter()
        val f = LocationFilter.load(context)
        val filteredLocations = f.filterStates(originalItems, location, searchString)
        addAllFilter(filteredLocations)
    }

    fun filter() {
        applyFilters()
        // The filtered items come in server order, so the active sort and its headers are applied
        // again.
        sort(activeSortType)
        notifyDataSetChanged()
    }

    fun sort(sortType: SortType) {
        // Headers are removed first so the comparators never meet a HeaderItem and repeated sorts
        // do not stack headers.
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() is HeaderItem) {
                iterator.remove()
            }
        }
        if (items.isEmpty()) {
            // Nothing to order yet: the type is kept so the first load is sorted by it.
            activeSortType = sortType
            return
        }

        when (sortType) {
            SortType.DISTANCE_ASCENDING -> {
                // Returns before saving the type or notifying the view.
                if (location == null) {
                    return
                }
                Collections.sort(items, distanceComparator)

                if (headersEnabled) {
                    var addedHeader = false
                    if (!items.isEmpty()) {
                        // Trace: with states at 5 km, 40 km and 150 km this yields NEAR, 5, 40,
                        // FAR, 150; if every state is over 100 km no NEAR is added and FAR lands
                        // at index 0; if none is, only NEAR appears.
                        if (items[0].coordinates.location.distanceTo(location) <= FAR_LIMIT_KM * 1000) {
                            items.add(0, HeaderItem(HeaderType.NEAR))
                            addedHeader = true
                        }
                    }
                    // Skip the NEAR header, which has no coordinates
                    val length = items.size
                    // Items are in ascending distance, so the first state past the limit starts
                    // the far section; the break keeps it to one FAR header.
                    for (i in (if (addedHeader) 1 else 0) until length) {
                        val item = items[i]
                        if (item.coordinates.location.distanceTo(location) > FAR_LIMIT_KM * 1000) {
                            items.add(i, HeaderItem(HeaderType.FAR))
                            break
                        }
                    }
                }
            }

            // NO_SORT falls to the else branch: filtered order is kept, without headers.
            SortType.NAME_ASCENDING -> Collections.sort(items, nameComparator)
            else -> {
            }
        }

        activeSortType = sortType
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Written asynchronously; the init block reads this key on the next construction.
        prefs.edit().putString(PREFERENCE_LAST_SORT_TYPE, activeSortType.name).apply()
        notifyDataSetChanged()
    }


    /**
     * Calls no notifyDataSetChanged itself and relies on sort to do it.
     */
    fun updateLocation(location: Location) {
        this.location = location
        applyFilters()
        sort(activeSortType)
    }

    private inner class ViewHolder {
        lateinit var textView: TextView
        lateinit var distanceField: TextView
        lateinit var navigateButton: View
        lateinit var stationImage: ImageView
        lateinit var stationID: TextView
        lateinit var devBackground: View

        /**
         * Example: 1500 m shows "1.5 km" and 850.456 m shows "850.46 m"; the decimal separator
         * follows the default locale.
         */
        fun setDistance(meters: Float) {
            val decimalFormat = DecimalFormat("#.##")
            if (meters >= 1000) {
                distanceField.text = decimalFormat.format(meters.toDouble() / 1000) + " km"
            } else {
                distanceField.text = decimalFormat.format(meters.toDouble()) + " m"
            }

        }
    }

    enum class SortType {
        NO_SORT,
        DISTANCE_ASCENDING,
        NAME_ASCENDING
    }


    companion object {
        private const val PREFERENCE_LAST_SORT_TYPE = "station_list_sort_type"
        /**
         * Applied in metres as FAR_LIMIT_KM * 1000, that is 100000 m.
         */
        private const val FAR_LIMIT_KM = 100
    }
}
