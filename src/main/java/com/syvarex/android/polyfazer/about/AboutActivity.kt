/*
 * Shows one of four informational pages chosen by an intent extra: local about text with the app
 * version, terms for a default type, terms for this app's type with no navigation buttons, or
 * contact text. onCreate stores the page type in a ViewModel, attaches observers to the two
 * requests, then builds the UI, whose when branch sets titles and starts the matching request.
 * Fetched HTML reaches the shared text view through the observers' success callbacks, and the
 * buttons switch pages by starting a fresh activity and finishing this one.
 */
package com.syvarex.android.polyfazer.about

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.TextUtils
import retrofit2.Response
import java.util.Locale

class AboutActivity : BaseActivity() {
	private lateinit var viewModel: AboutViewModel
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_about)
		viewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
		// The extra must be a constant name as written by newIntent; valueOf throws if it is
		// absent or unknown.
		viewModel.pageType = AboutPageType.valueOf(intent.getStringExtra(ARG_INFO_HOLDER))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// Observers are attached before createUI starts the requests so responses are shown; both
		// requests write into the same text view.
		viewModel.termsRequest.data.observe(this, object : BaseObserverAdapter<String>(this) {
			override fun onSuccess(result: String, response: Response<String>) {
				val view: TextView = findViewById(R.id.text)
				view.text = TextUtils.getHtmlText(result)
			}
		})
		viewModel.contactRequest.data.observe(this, object : BaseObserverAdapter<String>(this) {
			override fun onSuccess(result: String, response: Response<String>) {
				val view: TextView = findViewById(R.id.text)
				view.text = TextUtils.getHtmlText(result)
			}
		})
		createUI()
	}
	
	/**
	 * The button bar is made visible first, and only the direct sign-up terms branch hides it
	 * again.
	 */
	private fun createUI() {
		val buttonBar: View = findViewById(R.id.buttonBar)
		buttonBar.visibility = View.VISIBLE
		when (viewModel.pageType) {
			AboutPageType.ABOUT -> {
				supportActionBar?.setTitle(R.string.action_about)
				val view: TextView = findViewById(R.id.text)
				view.text = TextUtils.getHtmlText(context.getString(R.string.text_about))
				
				// getVersionText throws NameNotFoundException if the package lookup fails; the
				// title then falls back to the plain about label.
				try {
					val titleTextView: TextView = findViewById(R.id.titleText)
					titleTextView.text = context.getString(R.string.text_version, getVersionText(context))
				} catch (e: PackageManager.NameNotFoundException) {
					e.printStackTrace()
					val titleTextView: TextView = findViewById(R.id.titleText)
					titleTextView.text = context.getString(R.string.action_about)
				}
				
				findViewById<Button>(R.id.button1).setText(R.string.button_contact)
				// Each navigation button starts a new AboutActivity and finishes this one, so
				// pages replace each other rather than piling up on the back stack.
				findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						startActivity(newIntent(context, AboutPageType.CONTACT))
						finish()
						overridePendingTransition(R.anim.fade_in, R.anim.stay)
					}
				})
				
				findViewById<Button>(R.id.button2).setText(R.string.button_terms)
				findViewById<Button>(R.id.button2).setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						startActivity(newIntent(context, AboutPageType.TERMS))
						finish()
						overridePendingTransition(R.anim.fade_in, R.anim.stay)
					}
				})
			}
			
			AboutPageType.TERMS -> {
				supportActionBar?.setTitle(getString(R.string.button_terms))
				val titleTextView: TextView = findViewById(R.id.titleText)
				titleTextView.setText(R.string.button_terms)
				// Requests terms by device language with the fixed type DEFAULT, whereas the
				// sign-up variant passes this app's type string.
				viewModel.termsRequest.execute(liveDataRepository.getTermsAndConditions(Locale.getDefault().language, "DEFAULT"))
				
				findViewById<Button>(R.id.button1).setText(R.string.button_contact)
				findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						startActivity(newIntent(context, AboutPageType.CONTACT))
						finish()
						overridePendingTransition(R.anim.fade_in, R.anim.stay)
					}
				})
				
				findViewById<Button>(R.id.button2).setText(R.string.action_about)
				findViewById<Button>(R.id.button2).setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						startActivity(newIntent(context, AboutPageType.ABOUT))
						finish()
						overridePendingTransition(R.anim.fade_in, R.anim.stay)
					}
				})
				
			}
			AboutPageType.DIRECT_SIGN_UP_TERMS -> {
				supportActionBar?.setTitle(getString(R.string.button_terms))
				val titleTextView: TextView = findViewById(R.id.titleText)
				titleTextView.setText(R.string.button_terms)
				viewModel.termsRequest.execute(liveDataRepository.getTermsAndConditions(Locale.getDefault().language, getString(R.string.app_type)))
				// With the bar hidden this page offers no links to the other pages.
				buttonBar.visibility = View.GONE
			}
			
			AboutPageType.CONTACT -> {
				supportActionBar?.setTitle(getString(R.string.button_contact))
				val titleTextView: TextView = findViewById(R.id.titleText)
				titleTextView.setText(R.string.button_contact)
				// Contact text is requested by device language and this app's type and is shown by
				// the contactRequest observer.
				viewModel.contactRequest.execute(liveDataRepository.getContactText(Locale.getDefault().language, getString(R.string.app_type)))
				
				findViewById<Button>(R.id.button1).setText(R.string.action_about)
				findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						startActivity(newIntent(context, AboutPageType.ABOUT))
						finish()
						overridePendingTransition(R.anim.fade_in, R.anim.stay)
					}
					
				})
				
				findViewById<Button>(R.id.button2).setText(R.string.button_terms)
				findViewById<Button>(R.id.button2).setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View) {
						startActivity(newIntent(context, AboutPageType.TERMS))
						finish()
						overridePendingTransition(R.anim.fade_in, R.anim.stay)
					}
					
				})
			}
		}
	}
	
	/**
	 * Constant names travel as the intent extra, so they must match between newIntent and the
	 * valueOf in onCreate.
	 */
	enum class AboutPageType {
		DIRECT_SIGN_UP_TERMS, TERMS, CONTACT, ABOUT
	}
	
	/**
	 * Keeps the page type and both requests across configuration changes; pageType is lateinit and
	 * must be set before createUI reads it.
	 */
	class AboutViewModel : LiveDataRequestViewModel() {
		lateinit var pageType: AboutPageType
		val termsRequest = LiveDataRequest<String>(this, true, false)
		val contactRequest = LiveDataRequest<String>(this, true, false)
	}
	
	companion object {
		private const val ARG_INFO_HOLDER = "page_type"
		
		/**
		 * Builds an intent onCreate can parse, storing the page type by name under the page_type
		 * key.
		 */
		fun newIntent(context: Context, pageType: AboutPageType): Intent {
			return Intent(context, AboutActivity::class.java).apply {
				putExtra(ARG_INFO_HOLDER, pageType.name)
			}
		}
	}
	
	private fun getVersionText(context: Context): String {
		val packageManager = context.packageManager
		val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
		// Joins versionName and the version code with a slash, e.g. 1.4 and 27 give 1.4/27; API 28
		// and up read longVersionCode, older ones the int versionCode.
		return packageInfo.versionName + "/" + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode
	}
}
