/*
 * Lets the receiver of a question answer it with an hours and minutes estimate. onCreate reads the
 * incoming UserToUserMessage from the Intent and sets up two NumberPickers. Send builds a
 * RESPONSE_CHARGE_FINISH_TIME reply addressed back to the original sender, with the picked values
 * as string params. It then sends the reply as JSON through the view model's request. When the
 * request succeeds, the screen closes without a toast.
 */
package com.syvarex.android.polyfazer.fcm.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.NumberPicker
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.SendUserToUserNotificationResult
import com.syvarex.android.polyfazer.model.UserToUserMessage
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import kotlinx.android.synthetic.main.activity_user_to_user_response.*
import retrofit2.Response

class UserToUserResponseActivity : BaseActivity() {

    private lateinit var viewModel: UserToUserResponseViewModel
    private lateinit var message: UserToUserMessage

    class UserToUserResponseViewModel : LiveDataRequestViewModel() {
        val sendMessageRequest = LiveDataRequest<SendUserToUserNotificationResult>(this, true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_to_user_response)
        viewModel = ViewModelProvider(this).get(UserToUserResponseViewModel::class.java)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.button_respond)
        }

        message = intent.getSerializableExtra(EXTRA_MESSAGE) as UserToUserMessage
        // The hour picker allows 0 to 15, starts at 1 and does not wrap past either end.
        findViewById<NumberPicker>(R.id.pickerHour).minValue = 0
        findViewById<NumberPicker>(R.id.pickerHour).maxValue = 15
        findViewById<NumberPicker>(R.id.pickerHour).wrapSelectorWheel = false
        findViewById<NumberPicker>(R.id.pickerHour).value = 1

        // The minute picker's value is an index from 0 to 3 into these labels, not the minutes
        // themselves. Index 2, for example, shows "30", and the same label is sent.
        val minutesValues: Array<String> = arrayOf("0","15","30","45")
        findViewById<NumberPicker>(R.id.pickerMinute).minValue = 0
        findViewById<NumberPicker>(R.id.pickerMinute).maxValue = minutesValues.size - 1
        findViewById<NumberPicker>(R.id.pickerMinute).displayedValues = minutesValues
        findViewById<NumberPicker>(R.id.pickerMinute).value = 0
        findViewById<NumberPicker>(R.id.pickerMinute).wrapSelectorWheel = false

        // Success only finishes the activity; loadingSpinner is handed to the observer adapter.
        viewModel.sendMessageRequest.data.observe(this, object: BaseObserverAdapter<SendUserToUserNotificationResult>(this, loadingSpinner){
            override fun onSuccess(
                result: SendUserToUserNotificationResult,
                response: Response<SendUserToUserNotificationResult>
            ) {
                finish()
            }
        })

        buttonSend.setOnClickListener {
            // The reply goes from mainUser back to the question's senderID.
            val response = UserToUserMessage(mainUser.userID, message.senderID)
            response.type = UserToUserMessage.Type.RESPONSE_CHARGE_FINISH_TIME
            // Hours are sent as the picker value's digits: a value of 3 becomes "3".
            response.addParam("hours", pickerHour.value.toString())
            // The picked index is mapped back through minutesValues, so the reply carries "0",
            // "15", "30" or "45".
            response.addParam("minutes", minutesValues[pickerMinute.value])
            viewModel.sendMessageRequest.execute(liveDataRepository.sendUserToUserNotification(LiveDataRepository.MessageParams(message.senderID,
                Gson().toJson(response)
            )))
        }
    }

    companion object {

        private const val EXTRA_MESSAGE = "extra_message"

        /**
         * Counterpart of the cast in onCreate: the message is stored under EXTRA_MESSAGE as a
         * Serializable extra.
         */
        fun newIntent(context: Context, message: UserToUserMessage): Intent {
            val intent = Intent(context, UserToUserResponseActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, message)
            return intent
        }
    }
}
