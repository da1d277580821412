package com.syvarex.android.polyfazer.wear

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import com.syvarex.android.polyfazer.model.Session

/**
 * Hands the charging state that ChargingService sends to a paired watch through the wearable data
 * layer. A missing session tells the watch that nothing is charging.
 */
class WearConnectorService : IntentService(WearConnectorService::class.java.simpleName) {
    override fun onHandleIntent(intent: Intent?) {
        if (intent?.action != ACTION_SYNC_STATE) return
        val session = intent.getSerializableExtra(EXTRA_CHARGE_STATE) as? Session
        val request = PutDataMapRequest.create(PATH_CHARGE_STATE)
        request.dataMap.putString(EXTRA_CHARGE_STATE, session?.let { Gson().toJson(it) })
        Wearable.getDataClient(this).putDataItem(request.asPutDataRequest())
    }

    companion object {
        const val ACTION_SYNC_STATE = "action_sync_state"
        const val EXTRA_CHARGE_STATE = "charge_state"
        const val PATH_CHARGE_STATE = "/charge_state"
    }
}
