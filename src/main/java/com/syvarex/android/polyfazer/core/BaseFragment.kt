/*
 * Gives fragments the application's user and LiveDataRepository through the host activity. Reading
 * any of these while the fragment is detached throws, because of activity!!.
 */
package com.syvarex.android.polyfazer.core

import androidx.fragment.app.Fragment

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository

open class BaseFragment : Fragment() {
    val mainUser: User
        get() = customApplication.mainUser

    val liveDataRepository: LiveDataRepository
        get() = customApplication.liveDataRepository

    val customApplication: CustomApplication
        get() = activity!!.applicationContext as CustomApplication
}
