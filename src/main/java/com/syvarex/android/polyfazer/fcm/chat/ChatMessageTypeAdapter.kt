/*
 * Lists the user-to-user message types as rows, each showing the description text resource of its
 * type. Clicks are reported with item and position through onItemClickListener. Rows are recycled
 * using a view holder stored in the view's tag.
 */
package com.syvarex.android.polyfazer.fcm.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.UserToUserMessage
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter

class ChatMessageTypeAdapter(context: Context) : ItemArrayAdapter<ChatMessageTypeAdapter.MessageItem>(context) {
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        // Only a fresh row is inflated; a recycled row reuses the holder saved in its tag.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.list_item_user_to_user_message, viewGroup, false)
            viewHolder = ViewHolder()
            viewHolder.description = view.findViewById(R.id.text) as TextView
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }
        val item = getClassItem(position)
        val type = item.type
        viewHolder.description.setText(type.getMessageDescriptionResID())
        // The listener is replaced on every bind, so a recycled row reports its current item and
        // position.
        view.setOnClickListener { v -> onItemClickListener?.invoke(v, item, position) }
        return view
    }

    private inner class ViewHolder {
        lateinit var description: TextView
    }

    data class MessageItem(val type: UserToUserMessage.Type, var isSelected: Boolean = false)
}
