/*
 * Adapter base that keeps two lists: items backs getCount and getItem, while originalItems holds
 * every element added, so a subclass can filter by emptying items with clearFilter and refilling
 * it with addAllFilter, leaving originalItems intact. Click, long-click and swap callbacks sit in
 * nullable fields for subclasses and swapElements to invoke. Most mutators call
 * notifyDataSetChanged themselves, but clearItems and clearFilter do not, so callers must notify
 * afterwards.
 */
package com.syvarex.android.polyfazer.widget

import android.content.Context
import android.graphics.Point
import android.view.View
import android.widget.BaseAdapter

abstract class ItemArrayAdapter<T>(context: Context) : BaseAdapter() {

    /**
     * Elements currently shown, possibly a filtered subset of originalItems.
     */
    var items: MutableList<T> = mutableListOf()
    /**
     * Full set of added elements, untouched by clearFilter and addAllFilter.
     */
    val originalItems: MutableList<T> = mutableListOf()
    protected var context: Context = context
    protected var onItemClickListener: ((view: View, item: T, position: Int) -> Unit)? = null
    protected var onLongItemClickListener: ((view: View, item: T, position: Int, size: Point) -> Unit)? = null
    protected var onElementSwapListener: ((oldItem: T, newItem: T, oldPosition: Int, newPosition: Int) -> Unit)? =
        null

    fun setItemClickListener(onItemClickListener: ((view: View, item: T, position: Int) -> Unit)?) {
        this.onItemClickListener = onItemClickListener
    }

    fun setLongItemClickListener(onLongItemClickListener: ((view: View, item: T, position: Int, size: Point) -> Unit)?) {
        this.onLongItemClickListener = onLongItemClickListener
    }

    fun setElementSwapListener(elementSwapListener: ((oldItem: T, newItem: T, oldPosition: Int, newPosition: Int) -> Unit)?) {
        this.onElementSwapListener = elementSwapListener
    }

    open fun clear() {
        items.clear()
        originalItems.clear()
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        originalItems.clear()
    }

    fun clearFilter() {
        items.clear()
    }

    open fun addItem(item: T) {
        items.add(item)
        originalItems.add(item)
        notifyDataSetChanged()
    }

    open fun addAll(newItems: List<T>) {
        items.addAll(newItems)
        originalItems.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * A null list is ignored without notifying.
     */
    fun addAllFilter(newItems: List<T>?) {
        if (newItems == null) return
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Out-of-range positions yield null instead of throwing, e.g. position 3 with three items
     * returns null.
     */
    override fun getItem(position: Int): Any? {
        return if (position < 0) {
            null
        } else if (position >= items.size) {
            null
        } else {
            items[position]
        }
    }

    /**
     * Same bounds as getItem, but throws and returns the typed element.
     */
    @Throws(IllegalArgumentException::class)
    fun getClassItem(position: Int): T {
        return if (position < 0) {
            throw IllegalArgumentException()
        } else if (position >= items.size) {
            throw IllegalArgumentException()
        } else {
            items[position]
        }
    }

    /**
     * Linear scan over getItemId; returns 0 when nothing matches, which looks the same as a match
     * at index 0.
     */
    fun getPositionById(itemId: Int): Int {
        for (i in 0 until items.size) {
            if (getItemId(i) == itemId.toLong()) {
                return i
            }
        }
        return 0
    }

    /**
     * Both positions go through getClassItem first, so an invalid index throws before the list
     * changes or the callback runs.
     */
    fun swapElements(positionA: Int, positionB: Int) {
        val elementA = getClassItem(positionA)
        val elementB = getClassItem(positionB)
        if (elementA != null && elementB != null) {
            items[positionA] = elementB
            items[positionB] = elementA
        }
        onElementSwapListener?.invoke(elementA, elementB, positionB, positionA)
        notifyDataSetChanged()
    }

    /**
     * Ids are positions, so they shift whenever items are added, removed or swapped.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
