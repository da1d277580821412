/*
 * Supplies empty touch-tracking callbacks, so subclasses need implement only onProgressChanged.
 */
package com.syvarex.android.polyfazer.widget

import android.widget.SeekBar

abstract class SeekBarChangeListenerAdapter : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
