/*
 * Holds a location's postal and contact details with coordinates, and joins its non-empty text
 * fields into a multi-line display string.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.Context
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.utils.TextUtils.isNotNullOrEmpty

data class Address(
    val street: String?,
    val houseNumber: String?,
    val floor: String?,
    val postalCode: String?,
    val city: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
    val url: String?,
    val latitude: Double,
    val longitude: Double
) {
  /**
   * @return Readable address (street house number - floor, city postal code, country, phone number, email)
   */
  fun getCombinedAddress(context: Context): String {
    var result = ""
    if (isNotNullOrEmpty(street)) {
      result += street
    }
    if (isNotNullOrEmpty(houseNumber)) {
      result += " $houseNumber"
    }
    if (isNotNullOrEmpty(floor)) {
      // Floor text comes from a formatted string resource, appended after a dash.
      result += " - ${context.getString(R.string.text_floor, floor)}"
    }
    var cityPostal = ""
    if (isNotNullOrEmpty(city)) {
      cityPostal += "$city "
    }
    if (isNotNullOrEmpty(postalCode)) {
      cityPostal += postalCode
    }
    // Drops the trailing space left when only the city is set, so "Oslo" rather than "Oslo ".
    cityPostal = cityPostal.trim()
    if (cityPostal.isNotEmpty()) {
      result += "\n$cityPostal"
    }
    if (isNotNullOrEmpty(country)) {
      result += "\n$country"
    }
    if (isNotNullOrEmpty(phoneNumber)) {
      result += "\n$phoneNumber"
    }
    if (isNotNullOrEmpty(email)) {
      result += "\n$email"
    }
    // Removes the leading newline when no street line exists; url and coordinates are never
    // included.
    return result.trim()
  }
}
