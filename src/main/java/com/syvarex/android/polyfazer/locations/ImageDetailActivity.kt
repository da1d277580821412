/*
 * Shows the images handed over by newIntent in a ViewPager, one ImageView page each, starting at
 * the given index. Glide fills each page from the image's URL, with the auth headers built by
 * GlideUtils.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.Image
import com.syvarex.android.polyfazer.utils.GlideUtils

/**
 * Full-screen viewer of a station's images; swiping moves between them.
 */
class ImageDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_detail)

        // newIntent stores an ArrayList, which comes back as a Serializable, hence the unchecked
        // cast.
        @Suppress("UNCHECKED_CAST")
        val images = intent.getSerializableExtra(EXTRA_IMAGES) as List<Image>
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size

            // instantiateItem returns the page view itself as the page key, so identity is the
            // match.
            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                Glide.with(container.context)
                    .load(GlideUtils.getGlideUrl(images[position].getUrl(container.context), container.context))
                    .apply(RequestOptions().fitCenter().placeholder(R.drawable.station_image_placeholder))
                    .into(image)
                container.addView(image)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                // ViewPager keeps only the pages near the current one, so far pages are removed
                // here and rebuilt on return.
                container.removeView(item as View)
            }
        }
        // Defaults to the first image; ViewPager clamps an index past the end to the last page.
        pager.currentItem = intent.getIntExtra(EXTRA_POSITION, 0)
    }

    companion object {
        private const val EXTRA_IMAGES = "extra_images"
        private const val EXTRA_POSITION = "extra_position"

        /**
         * The list is copied into an ArrayList because putExtra needs a Serializable type, and
         * List is not declared as one.
         */
        fun newIntent(context: Context, images: List<Image>, position: Int): Intent =
            Intent(context, ImageDetailActivity::class.java)
                .putExtra(EXTRA_IMAGES, ArrayList(images))
                .putExtra(EXTRA_POSITION, position)
    }
}
