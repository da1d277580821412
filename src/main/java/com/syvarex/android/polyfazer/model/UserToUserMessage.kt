/*
 * Carries a message from one user ID to another, with a type and string parameters; set the type
 * before reading it, toString included.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.R
import java.io.Serializable

class UserToUserMessage(
    var senderID: Int,
    var targetID: Int
) : Serializable {

  lateinit var type: Type

  private val parameters: MutableMap<String, String> = HashMap()

  fun addParam(key: String, value: String) {
    // A repeated key replaces the earlier value.
    parameters[key] = value
  }

  fun getParam(key: String): String? {
    return parameters[key]
  }

  enum class Type {
    QUESTION_CHARGE_FINISH_TIME, RESPONSE_CHARGE_FINISH_TIME;

    /**
     * Only the question type maps to a string; the response yields 0.
     */
    fun getMessageDescriptionResID() : Int {
      return when (this) {
        QUESTION_CHARGE_FINISH_TIME -> R.string.text_user2user_finish_time
        else -> 0
      }
    }
  }

  override fun toString(): String {
    return "UserToUserMessage(senderID=$senderID, targetID=$targetID, type=$type, parameters=$parameters)"
  }

}
