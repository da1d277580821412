/*
 * Describes a connector standard with an icon location and a description. A nested enum of
 * standard types maps each type to a localized outlet label.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.Context
import android.net.Uri
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.utils.TextUtils

class Standard : Entity() {

    var iconUrl: String? = null

    var description: String? = null

    /**
     * For a path starting with /, the result is the app's apiUrl plus that path; other values are
     * parsed as given. When TextUtils.isNotNullOrEmpty rejects iconUrl, the result is null.
     */
    fun getIconUri(context: Context): Uri? {
        var uri: Uri? = null

        if (TextUtils.isNotNullOrEmpty(this.iconUrl)) {
            if (this.iconUrl!!.startsWith("/"))
                // This cast throws a ClassCastException unless the application context is a
                // CustomApplication.
                uri = Uri.parse((context.applicationContext as CustomApplication).apiUrl + this.iconUrl)
            else
                uri = Uri.parse(this.iconUrl)
        }

        return uri
    }

    enum class StandardType {
        MENNEKES_TYPE_1,
        MENNEKES_TYPE_2,
        CHADEMO,
        CCS_COMBO,
        DOMESTIC_OUTLET,
        INDUSTRIAL_OUTLET,
        TESLA_S,
        UNKNOWN;

        fun getOutletTypeText(context: Context): String {
            // This when is used as an expression, so it must cover every constant; a new
            // StandardType will not compile until it gets a label here.
            return when (this) {
                MENNEKES_TYPE_1 -> context.getString(R.string.outletType_j1771_type_1)
                MENNEKES_TYPE_2 -> context.getString(R.string.outletType_mannekes_2)
                CHADEMO -> context.getString(R.string.outletType_chaDeMo)
                CCS_COMBO -> context.getString(R.string.outletType_combo_2)
                DOMESTIC_OUTLET -> context.getString(R.string.outletType_europlug)
                INDUSTRIAL_OUTLET -> context.getString(R.string.outletType_iec_industrial)
                TESLA_S -> context.getString(R.string.outletType_tesla_S)
                UNKNOWN -> context.getString(R.string.outletType_other)
            }
        }
    }
}
