package com.syvarex.android.polyfazer.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Log
import org.json.JSONException
import java.io.UnsupportedEncodingException

class NfcFactory {
    companion object {
        private val TAG = NfcFactory::class.java.simpleName
        private const val MIME_TEXT_PLAIN = "text/plain"
    }

    /**
     * Returns null when there is no NFC adapter, or when the intent is not NDEF_DISCOVERED with
     * type text/plain.
     */
    fun onNewIntent(context: Context, intent: Intent): String? {
        Log.d (TAG, "Handling new intent: $intent")

        val adapter = NfcAdapter.getDefaultAdapter(context)
        if (adapter == null) {
            return null
        }

        // parse through all NDEF messages and their records and pick text type only
        val action = intent.action
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val type = intent.type
            if (MIME_TEXT_PLAIN == type) {
                // The !! requires a matching intent to carry EXTRA_TAG. Without it, this throws
                // NullPointerException.
                val tag: Tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)!!
                return readJSON(tag)
            }
        }

        return null
    }

    private fun readJSON (tag: Tag): String? {
        // Ndef.get returns null for a tag without NDEF support, and the method then returns null.
        Ndef.get(tag)?.let { ndef ->
            ndef.cachedNdefMessage.records.forEach {
                // Well-known RTD_TEXT records and MIME text/plain records are read. && binds
                // tighter than ||, so each tnf/type pair is tested together.
                if ((it.tnf == NdefRecord.TNF_WELL_KNOWN) && it.type.contentEquals(NdefRecord.RTD_TEXT) ||
                        ((it.tnf == NdefRecord.TNF_MIME_MEDIA) && (it.type.contentEquals(MIME_TEXT_PLAIN.toByteArray())))
                    ) {
                    val payload = it.payload
                    // A MIME text/plain record holds only the text; the status byte below belongs
                    // to the well-known text record.
                    if (it.tnf == NdefRecord.TNF_MIME_MEDIA) return String(payload, Charsets.UTF_8)
                    /*
                     * payload[0] contains the "Status Byte Encodings" field of the
                     * NFC Forum "Text Record Type Definition".
                     *
                     * bit7 is the Text Encoding Field.
                     *
                     * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1):
                     * The text is encoded in UTF16
                     *
                     * Bit_6 is reserved for future use and must be set to zero.
                     *
                     * Bits 5 to 0 are the length of the IANA language code.
                     */
                    val textEncoding = if ((payload[0].toInt() and 128) == 0) Charsets.UTF_8 else Charsets.UTF_16
                    // The mask 63 keeps bits 5 to 0. For example, status byte 0x02 gives UTF-8
                    // with a 2-byte language code, and the text starts at index 3; 0x82 gives the
                    // same length with UTF-16.
                    val languageCodeLength: Byte = (payload[0].toInt() and 63).toByte()
                    try {
                        // Get the Text
                        val text = String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, textEncoding)
                        Log.e(TAG, "Received text: $text")
                        // The first matching record wins, and later records are ignored.
                        return text
                    } catch (e: UnsupportedEncodingException) {
                        Log.e(TAG, "Unsupported encoding", e)
                    } catch (e: JSONException) {
                        Log.e(TAG, "Json exception", e)
                    }
                }
            }
        }

        return null
    }

    // Handles nfc events in the foreground activity
    fun setupForegroundDispatch (activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter != null) {
            // SINGLE_TOP delivers the tag intent to the running instance's onNewIntent instead of
            // starting a new activity.
            val intent = Intent(activity.applicationContext, activity.javaClass).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pendingIntent = PendingIntent.getActivity(activity.applicationContext, 0, intent, 0)

            val filters = arrayOfNulls<IntentFilter>(1)
            filters[0] = IntentFilter().apply {
                addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                addCategory(Intent.CATEGORY_DEFAULT)
                try {
                    addDataType(MIME_TEXT_PLAIN)
                } catch (ex: IntentFilter.MalformedMimeTypeException) {
                    // This can only fire if MIME_TEXT_PLAIN is malformed. It turns the checked
                    // exception into an unchecked one.
                    throw RuntimeException("Check your mime type.")
                }
            }

            // The empty tech-list array leaves matching to the single NDEF text/plain filter.
            // enableForegroundDispatch must be called while the activity is resumed.
            adapter.enableForegroundDispatch(activity, pendingIntent, filters, arrayOf())
        }
    }

    // Stops handling nfc events in the foreground activity
    fun stopForegroundDispatch (activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        adapter?.disableForegroundDispatch(activity)
    }
}
