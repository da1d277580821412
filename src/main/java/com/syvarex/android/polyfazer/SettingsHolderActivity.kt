/*
 * Hosts SettingsFragment in the layout's container with an up arrow, and closes with a
 * slide-to-right exit animation whether the user leaves by back or by the up button.
 */
package com.syvarex.android.polyfazer

import android.os.Bundle
import android.view.MenuItem
import com.syvarex.android.polyfazer.core.BaseActivity

class SettingsHolderActivity : BaseActivity() {
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_holder)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportFragmentManager.beginTransaction()
				.replace(R.id.container, SettingsFragment()).commit()
	}
	
	override fun onBackPressed() {
		finish()
		overridePendingTransition(R.anim.stay, R.anim.slide_to_right)
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// android.R.id.home is the up arrow enabled in onCreate; other items go to the superclass.
		return if (item.itemId == android.R.id.home) {
			finish()
			overridePendingTransition(R.anim.stay, R.anim.slide_to_right)
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}
}
