/*
 * An empty result type that adds no members of its own to Entity.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

class SendUserToUserNotificationResult : Entity() {}
