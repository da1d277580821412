/*
 * Lets the user pick one predefined question from a single-choice list and send it as a
 * user-to-user notification to the user on the Session passed in the Intent. onCreate reads the
 * Session, fills the list with the one offered question type and keeps Send disabled until an item
 * is checked. sendMessage builds a UserToUserMessage from mainUser to session.userID, turns it
 * into JSON with Gson and runs it through the view model's request. The observer shows a toast and
 * closes the screen on success.
 */
package com.syvarex.android.polyfazer.fcm.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.SendUserToUserNotificationResult
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.UserToUserMessage
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.ToastHandler
import kotlinx.android.synthetic.main.activity_contact_driver.*
import retrofit2.Response

class ContactDriverActivity : BaseActivity() {

    private lateinit var viewModel: ContactDriverViewModel
    private lateinit var session: Session

    /**
     * The request lives in a ViewModel obtained from ViewModelProvider, so its LiveData outlives
     * configuration changes of the activity.
     */
    class ContactDriverViewModel: LiveDataRequestViewModel() {
        val sendMessageRequest = LiveDataRequest<SendUserToUserNotificationResult>(this, true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_driver)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this).get(ContactDriverViewModel::class.java)
        // If the extra is missing, this cast throws, so start the screen through newIntent.
        session = intent.getSerializableExtra(EXTRA_SESSION) as Session

        val adapter = ChatMessageTypeAdapter(this)
        adapter.addItem(ChatMessageTypeAdapter.MessageItem(UserToUserMessage.Type.QUESTION_CHARGE_FINISH_TIME))
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        val buttonSend = findViewById<View>(R.id.buttonSend)
        // Send is only enabled by the adapter's click listener after it checks a row, so the
        // handler below reads a checked position rather than an empty selection.
        buttonSend.isEnabled = false
        adapter.setItemClickListener { v, item, position ->
            listView.setItemChecked(position, true)
            buttonSend.isEnabled = true
        }

        buttonSend.setOnClickListener {
            // With the single question added above, the only possible value here is 0.
            val index = listView.checkedItemPosition
            sendMessage(adapter.getClassItem(index).type)
        }

        // Observing with this activity as owner ties delivery to its lifecycle; success shows the
        // toast and then finishes.
        viewModel.sendMessageRequest.data.observe(this, object: BaseObserverAdapter<SendUserToUserNotificationResult>(this, loadingSpinner){
            override fun onSuccess(
                result: SendUserToUserNotificationResult,
                response: Response<SendUserToUserNotificationResult>
            ) {
                ToastHandler.makeShort(this@ContactDriverActivity, R.string.toast_message_sent)
                finish()
            }
        })
    }

    private fun sendMessage(type: UserToUserMessage.Type) {
        val userID = session.userID
        // With no userID no request is made; the screen says so and closes.
        if(userID != null){
            val userID = userID.toInt()
            // The sender is the logged-in mainUser and the recipient is the session's user.
            val message = UserToUserMessage(mainUser.userID, userID)
            message.type = type
            // The recipient id goes both into MessageParams and, with the chosen type, into the
            // JSON body.
            viewModel.sendMessageRequest.execute(liveDataRepository.sendUserToUserNotification(LiveDataRepository.MessageParams(userID, Gson().toJson(message))))
        }else{
            ToastHandler.makeShort(this, R.string.error_generic_error)
            finish()
        }

    }

    companion object {

        private const val EXTRA_SESSION = "extra_contact_driver_session"

        /**
         * Pairs with the cast in onCreate: the Session travels under EXTRA_SESSION as a
         * Serializable extra.
         */
        fun newIntent(context: Context, session: Session): Intent {
            val intent = Intent(context, ContactDriverActivity::class.java)
            intent.putExtra(EXTRA_SESSION, session)
            return intent
        }
    }
}
