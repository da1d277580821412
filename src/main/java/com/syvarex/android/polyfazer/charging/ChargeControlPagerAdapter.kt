/*
 * Backs the charge-control ViewPager with one ChargeControlFragment per Session, titled by the
 * charger's physical reference. The activity first feeds it a fetched list through
 * updateStateList, then possibly a single session through addState. Both mutate stateList and call
 * the overridden notifyDataSetChanged, which relinks the TabLayout to the pager once there are
 * pages.
 */
package com.syvarex.android.polyfazer.charging

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.syvarex.android.polyfazer.charging.control.ChargeControlFragment
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.utils.TextUtils

class ChargeControlPagerAdapter(
    fm: FragmentManager,
    private val pager: ViewPager,
    private val tabs: TabLayout
) : FragmentPagerAdapter(fm) {

    companion object {
        private const val TAG = "ChargeControlPager"
    }

    private val stateList: MutableList<Session> = mutableListOf()

    // Merges by session id; states already shown replace incoming ones with the same id
    fun updateStateList(list: List<Session>) {
        // The map keeps insertion order, so incoming order is kept and sessions that were only
        // already shown go last. For example, shown [B(2)] with incoming [A(1), B'(2)] gives [A,
        // B].
        val statesByID = mutableMapOf<Long, Session>()
        list.forEach { statesByID[it.sessionID.toLong()] = it }
        stateList.forEach { statesByID[it.sessionID.toLong()] = it }
        stateList.apply {
            clear()
            addAll(statesByID.values)
        }
        notifyDataSetChanged()
    }

    fun addState(newState: Session) {
        for (i in stateList.indices) {
            val state = stateList[i]
            // Matches on EVSE and connector ids, not on session id; null ids on both sides count
            // as equal.
            if (state.location?.evse?.evseID == newState.location?.evse?.evseID &&
                state.connector?.connectorID == newState.connector?.connectorID) {
                Log.d(TAG, "Duplicate state found")
                // Instead of adding a duplicate page, the pager moves to the existing one.
                pager.currentItem = i
                return
            }
        }
        Log.d(TAG, "State added: $newState")
        // New sessions are inserted at the first page.
        stateList.add(0, newState)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        Log.d(TAG, "Creating fragment $position for: ${stateList[position]}")
        return ChargeControlFragment.newInstance(stateList[position])
    }

    override fun getCount(): Int {
        return stateList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val session = stateList[position]
        val chargerNumber = session.location?.evse?.physicalReference
        return TextUtils.notNullOrElse(chargerNumber, "-")
    }

    /**
     * Ids derived from the session id let FragmentPagerAdapter tell fragments apart by session
     * rather than by position.
     */
    override fun getItemId(position: Int): Long {
        return stateList[position].sessionID.toLong()
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        if (count > 0) {
            // Relinking rebuilds the tabs from getPageTitle so they match the new list; it is
            // skipped when there are no pages.
            tabs.setupWithViewPager(pager)
        }
    }

    override fun getItemPosition(obj: Any): Int {
        // Forces every page to be rebuilt after each change, since inserting or merging sessions
        // shifts positions.
        return PagerAdapter.POSITION_NONE
    }
}
