/*
 * Binds promo codes into list rows and keeps the list sorted so codes that can be picked come
 * first, with the pinned code at the front of its group. Each row's child views are looked up once
 * and stored in a holder in the view's tag. Tapping a row's star pins or unpins that code through
 * the pinned ID stored by PromoCode, then re-sorts and redraws the list. Adding items also
 * re-sorts. Row taps and the edit-description button pass the code to listeners set from outside.
 */
package com.syvarex.android.polyfazer.payment.promo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class PromoCodesAdapter(context: Context) : ItemArrayAdapter<PromoCode>(context) {
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var convertView: View? = convertView
        lateinit var viewHolder: ViewHolder
        // A null convertView means there is no row to reuse, so one is inflated with attachToRoot
        // false and its holder is stored in the tag. Later bindings then skip the findViewById
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.promo_code_list_item, viewGroup, false)
            viewHolder = ViewHolder()
            viewHolder.title = convertView.findViewById(R.id.textTitle) as TextView
            viewHolder.expiration = convertView.findViewById(R.id.text_expiration) as TextView
            viewHolder.description = convertView.findViewById(R.id.text_description) as TextView
            viewHolder.usesLeft = convertView.findViewById(R.id.text_uses_left) as TextView
            viewHolder.valueLeft = convertView.findViewById(R.id.text_energy_left) as TextView
            viewHolder.promoCode = convertView.findViewById(R.id.text_promo_code) as TextView
            viewHolder.userDescription = convertView.findViewById(R.id.text_user_description) as TextView
            viewHolder.modifyDescription = convertView.findViewById(R.id.button_modify)
            viewHolder.star = convertView.findViewById(R.id.image_star) as ImageView
            convertView.tag = viewHolder
        } else {
            // A reused row already carries the holder set when it was inflated.
            viewHolder = convertView.tag as ViewHolder
        }

        val promoCode = getClassItem(position)

        viewHolder.title.text = promoCode.getTitle(context);

        TextUtils.setText(viewHolder.description, promoCode.description, true)
        TextUtils.setText(viewHolder.userDescription, promoCode.redeem?.userDescription, true)
        // When redeem is null, the label is followed by a space and empty text.
        viewHolder.usesLeft.text = context.getString(R.string.text_promo_uses_left) + " " + (promoCode.redeem?.getUsesLeftText(context) ?: "")
        viewHolder.valueLeft.text = context.getString(R.string.text_promo_value_left) + " " + (promoCode.redeem?.getValueLeftText(promoCode,context,null) ?: "")
        viewHolder.expiration.text = context.getString(R.string.promo_code_expiration_label) + " " + promoCode.getExpirationText(context)


        // The pinned ID is read on every bind. Unpinning writes -1, so a row shows the full star
        // only while its own ID is the stored one.
        if(PromoCode.getPinnedPromoID(context) == promoCode.promoID)
        {
            viewHolder.star.setImageResource(R.drawable.ic_star_full)
        }
        else
        {
            viewHolder.star.setImageResource(R.drawable.ic_star_empty)
        }

        // Listeners are set again on every bind, so a reused row acts on the code it shows now and
        // not on the one it first held.
        viewHolder.star.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                ToastHandler.makeShort(context,R.string.label_set_favorite_promo)
                return true
            }
        })
        viewHolder.star.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the star toggles the pin. On the pinned code it clears the pin with -1;
                // on any other code it replaces the old pin. sort() then calls
                // notifyDataSetChanged, so every star is redrawn.
                if(PromoCode.getPinnedPromoID(context) == promoCode.promoID)
                {
                    PromoCode.setPinnedPromoID(context,-1)
                }
                else
                {
                    ToastHandler.makeShort(context,R.string.toast_promo_set_as_default)
                    PromoCode.setPinnedPromoID(context,promoCode.promoID)
                }
                sort()
            }
        })

        viewHolder.promoCode.text = promoCode.code

        // Rows for codes that cannot be picked are faded. Alpha is set on every bind, so a reused
        // row never keeps an old value.
        convertView.alpha = if(promoCode.isAbleToBePicked) 1.0f else 0.15f

        viewHolder.modifyDescription.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onUserDescriptionClickedListener.invoke(promoCode);
            }

        })

        val itemView: View = convertView
        itemView.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                // The position is the one captured at bind time. After a sort, rows are bound
                // again with their new positions.
                onItemClickListener?.invoke(itemView,promoCode,position);
            }
        })

        return convertView
    }

    /**
     * The default is a no-op, so taps before a listener is set do nothing.
     */
    private var onUserDescriptionClickedListener:(PromoCode)->Unit = { }

    fun setOnDescriptionClickedListener(onUserDescriptionClicked:(PromoCode)->Unit)
    {
        onUserDescriptionClickedListener = onUserDescriptionClicked
    }

    private class ViewHolder {
        lateinit var expiration: TextView
        lateinit var description: TextView
        lateinit var usesLeft: TextView
        lateinit var valueLeft: TextView
        lateinit var promoCode: TextView
        lateinit var title:TextView
        lateinit var star:ImageView
        lateinit var userDescription: TextView
        lateinit var modifyDescription: View

    }

    // Pickable codes first, then the pinned code ahead of the rest
    private fun sort()
    {
        // Pickability is checked before the pin. For example, a pinned code that cannot be picked
        // still sorts after any code that can. Null entries count as not pickable. Codes that
        // match on both checks compare as 0, and since sortWith is stable they keep their earlier
        // order.
        items.sortWith(object :Comparator<PromoCode>{
            override fun compare(first: PromoCode?, second: PromoCode?): Int {

                if((first?.isAbleToBePicked ?: false) &&!(second?.isAbleToBePicked?:false))
                {
                    return -1
                }
                else if(!(first?.isAbleToBePicked ?: false) && (second?.isAbleToBePicked?:false))
                {
                    return 1
                }
                else if(PromoCode.getPinnedPromoID(context)==first?.promoID)
                {
                    return -1
                }
                else if(PromoCode.getPinnedPromoID(context) == second?.promoID)
                {
                    return 1
                }
                return 0;
            }
        })
        notifyDataSetChanged()
    }

    /**
     * Sorting after each add puts new codes in order right away.
     */
    override fun addItem(item: PromoCode) {
        super.addItem(item)
        sort()
    }

    override fun addAll(newItems: List<PromoCode>) {
        super.addAll(newItems)
        sort()
    }

}
