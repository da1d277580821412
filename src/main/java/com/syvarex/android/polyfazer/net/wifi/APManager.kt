/*
 * Adds, connects to and removes a saved Wi-Fi network with a fixed hidden SSID through the system
 * WifiManager. The public methods share one configuration builder and one SSID lookup.
 * activatePolyfazerAP adds the network only when Wi-Fi is on and no saved entry matches.
 * connectToPolyfazerAP always adds a fresh entry and reconnects. erasePolyfazerAP briefly forces
 * Wi-Fi on and then restores the on/off state it found.
 */
package com.syvarex.android.polyfazer.net.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

class APManager (context: Context) {
    private val wifiManager: WifiManager = context.applicationContext.getSystemService (Context.WIFI_SERVICE) as WifiManager

    /**
     * Matches saved networks by quoted SSID; a null saved-network list counts as not configured.
     */
    private fun isPolyfazerAPConfigured (): Boolean {
        wifiManager.configuredNetworks?.forEach {
            if (it.SSID == getPolyfazerSSID ()) {
                return true
            }
        }
        return false
    }

    fun erasePolyfazerAP () {
        val wasWifiEnabled = wifiManager.isWifiEnabled
        // Wi-Fi is switched on so the saved-network calls below act on it; the prior state is
        // restored on both exit paths.
        wifiManager.isWifiEnabled = true

        val connectionInfo = wifiManager.connectionInfo

        wifiManager.configuredNetworks?.forEach {
            if (it.SSID == getPolyfazerSSID ()) {
                if (connectionInfo != null && connectionInfo.networkId == it.networkId) {
                    wifiManager.disconnect()
                }
                wifiManager.disableNetwork (it.networkId)
                wifiManager.removeNetwork (it.networkId)
                wifiManager.isWifiEnabled = wasWifiEnabled
                // Only the first saved entry with the SSID is removed.
                return
            }
        }

        wifiManager.isWifiEnabled = wasWifiEnabled
    }

    private fun createPolyfazerAPConfiguration (): WifiConfiguration {
        return WifiConfiguration().apply {
            hiddenSSID = true
            preSharedKey = "\"WIFI_PSK_PLACEHOLDER\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            SSID = getPolyfazerSSID()
        }
    }

    /**
     * Returns false when Wi-Fi is off and true when the network is already saved, without enabling
     * it again. Otherwise it returns whether enabling the newly added network succeeded.
     */
    fun activatePolyfazerAP (forceConnect: Boolean = false): Boolean {
        if (!wifiManager.isWifiEnabled) {
            return false
        }

        val isConfigured = isPolyfazerAPConfigured()

        if (!isConfigured) {
            val networkId: Int = wifiManager.addNetwork(createPolyfazerAPConfiguration ())
            return wifiManager.enableNetwork(networkId, forceConnect)
        } else {
            return true
        }
    }

    fun connectToPolyfazerAP (): Boolean {
        var success = false

        // The network is added before Wi-Fi is touched. addNetwork gives a negative id on failure,
        // which skips connecting and returns false.
        val networkId = wifiManager.addNetwork (createPolyfazerAPConfiguration ())

        if (wifiManager.isWifiEnabled) {
            wifiManager.disconnect()
        } else {
            wifiManager.isWifiEnabled = true
        }

        if (networkId >= 0) {
            wifiManager.enableNetwork(networkId, true)
            success = wifiManager.reconnect()
        }

        return success
    }


    /**
     * Quoted because WifiConfiguration keeps ASCII SSIDs inside double quotes, as
     * configuredNetworks reports them.
     */
    private fun getPolyfazerSSID (): String {
        return "\"polyfazer\""
    }
}
