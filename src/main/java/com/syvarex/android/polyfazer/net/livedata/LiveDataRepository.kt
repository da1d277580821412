/*
 * Declares the HTTP API the app calls for accounts, payments, charging sessions, locations,
 * vehicles and promo codes, as a Retrofit service interface whose implementation Retrofit
 * generates at runtime. Each method binds one endpoint path and verb and returns an RxJava
 * Observable of a Retrofit Response, so callers read the HTTP status and the parsed body
 * themselves. The nested data classes are request bodies whose property names become JSON keys
 * through Gson. Several bodies are shared by more than one endpoint, so changing one changes every
 * request that uses it.
 */
package com.syvarex.android.polyfazer.net.livedata

import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.model.Cdr
import com.syvarex.android.polyfazer.model.CdrTotal
import com.syvarex.android.polyfazer.model.ChargingControlResponse
import com.syvarex.android.polyfazer.model.CountryCode
import com.syvarex.android.polyfazer.model.CriticalNotification
import com.syvarex.android.polyfazer.model.GraphData
import com.syvarex.android.polyfazer.model.LoginResponse
import com.syvarex.android.polyfazer.model.PaymentMethod
import com.syvarex.android.polyfazer.model.PremiumPriceList
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.RedeemFreeParkingResponse
import com.syvarex.android.polyfazer.model.SendUserToUserNotificationResult
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.TemporarySessionHolder
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.model.base.Page
import com.syvarex.android.polyfazer.model.location.ExternalLocation
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.model.location.LocationState
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import com.syvarex.android.polyfazer.model.vehicle.VehicleTemplate
import io.reactivex.Observable
import java.math.BigDecimal
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path begins with a slash, which Retrofit resolves from the root of the base URL's host, so
 * any path segment in the configured base URL is dropped for these calls. Most routes sit under
 * /mobile/api2, but the auth, info, vehicle, payment authorization, external location and
 * card-payment routes do not.
 */
interface LiveDataRepository {

    /**
     * Unlike signUp, which answers only with a Boolean, this returns a LoginResponse, and its body
     * holds nothing but the locale.
     */
    @POST("/mobile/api2/user/directSignUp")
    fun directSignUp(@Body params: DirectSignUpParams): Observable<Response<LoginResponse>>

    @POST("/mobile/api2/user/signUp")
    fun signUp(@Body params: SignUpParams): Observable<Response<Boolean>>

    @POST("/mobile/api2/user/resetPasswordStart")
    fun resetPassword(@Body params: ResetPasswordParams): Observable<Response<Boolean>>

    @POST("/mobile/api2/user/changePassword")
    fun changePassword(@Body params: ChangePasswordParams): Observable<Response<Boolean>>

    @POST("/mobile/api2/notification/notificationRegister")
    fun notificationRegister(@Body notificationSetupParams: NotificationSetupParams): Observable<Response<Boolean>>

    /**
     * The only form-encoded call here: username and password go as URL-encoded form fields rather
     * than a JSON body, and the Unit type means the caller uses just the status and headers of the
     * Response.
     */
    @FormUrlEncoded
    @POST("/auth/login")
    fun login(@Field("username") username: String, @Field("password") password: String): Observable<Response<Unit>>

    @GET("/mobile/api2/user/getProfile")
    fun getProfile(): Observable<Response<User>>

    @PUT("/mobile/api2/user/updateProfile")
    fun updateProfile(@Body params: UpdateProfileParams): Observable<Response<Boolean>>

    @GET("/mobile/api2/getCriticalNotifications")
    fun getCriticalNotifications(): Observable<Response<List<CriticalNotification>>>

    @POST("/mobile/api2/notification/sendUserToUserNotification")
    fun sendUserToUserNotification(@Body params: MessageParams): Observable<Response<SendUserToUserNotificationResult>>

    @GET("/mobile/api2/session/getUserSessions")
    fun getActiveSessions(): Observable<Response<List<Session>>>

    @GET("/mobile/api2/session/getTemporaryUserSession")
    fun getTemporaryUserSession(): Observable<Response<TemporarySessionHolder>>

    @POST("/mobile/api2/payment/paymentMethodAdd")
    fun paymentMethodAdd(@Body params: PaymentMethodAddParams): Observable<Response<PaymentMethod>>

    /**
     * Takes no arguments, so nothing in the request names which payment method to remove.
     */
    @DELETE("/mobile/api2/payment/paymentMethodRemove")
    fun paymentMethodRemove(): Observable<Response<Boolean>>

    @GET("/mobile/api2/payment/createToken")
    fun createBraintreeToken(): Observable<Response<String>>

    @POST("/mobile/api2/session/redeemFreeParking")
    fun redeemFreeParking(@Body params: RedeemFreeParkingParams): Observable<Response<RedeemFreeParkingResponse>>

    //info
    @GET("/info/terms")
    fun getTermsAndConditions(@Query("locale") locale: String, @Query("applicationType") applicationType: String): Observable<Response<String>>

    /**
     * Takes the same locale and applicationType query pair as getTermsAndConditions, and the text
     * comes back as a plain String body.
     */
    @GET("/info/contact")
    fun getContactText(@Query("locale") locale: String, @Query("applicationType") applicationType: String): Observable<Response<String>>

    // cdr
    @GET("/mobile/api2/payment/getUserCdrs")
    fun getCdrs(): Observable<Response<List<Cdr>>>

    @GET("/mobile/api2/session/getCdrTotals")
    fun getCdrTotals(): Observable<Response<CdrTotal>>

    /**
     * Looks a session up by connector, while getCdrBySession and getPowerGraphData below take a
     * session ID, so passing a session ID here would be read as a connector ID.
     */
    @POST("/mobile/api2/session/getActiveSession")
    fun getSession(@Body params: GetActiveSessionParams): Observable<Response<Session>>

    /**
     * Shares GetSessionParams with getPowerGraphData, so both are keyed by the same session ID.
     */
    @POST("/mobile/api2/payment/getCdrBySession")
    fun getCdrBySession(@Body params: GetSessionParams): Observable<Response<Cdr>>

    @POST("/mobile/api2/session/getSessionGraph")
    fun getPowerGraphData(@Body params: GetSessionParams): Observable<Response<GraphData>>

    // invoice
    @POST("/mobile/api2/getInvoicePDF")
    fun getInvoicePDF(@Body params: GetInvoiceParams): Observable<Response<String>>

    // session / charging
    @POST("/mobile/api2/charging/selectConnector")
    fun selectConnector(@Body params: StartChargingParams): Observable<Response<Boolean>>

    /**
     * The calls selectConnector, deselectConnector, reserveConnector and startCharging all post
     * StartChargingParams, but only reserveConnector and startCharging return a
     * ChargingControlResponse, while selectConnector and deselectConnector answer with a Boolean.
     */
    @POST("/mobile/api2/charging/deselectConnector")
    fun deselectConnector(@Body params: StartChargingParams): Observable<Response<Boolean>>

    @POST("/mobile/api2/charging/reserve")
    fun reserveConnector(@Body params: StartChargingParams): Observable<Response<ChargingControlResponse>>

    /**
     * Cancelling a reservation and stopping a charge both send only the connector ID, through
     * StopChargingParams.
     */
    @POST("/mobile/api2/charging/reservation/cancel")
    fun cancelReservation(@Body params: StopChargingParams): Observable<Response<ChargingControlResponse>>

    @POST("/mobile/api2/charging/startCharging")
    fun startCharging(@Body params: StartChargingParams): Observable<Response<ChargingControlResponse>>

    @POST("/mobile/api2/charging/stopCharging")
    fun stopCharging(@Body params: StopChargingParams): Observable<Response<ChargingControlResponse>>

    // charging limit
    @POST("/mobile/api2/session/setChargingLimit")
    fun setChargingLimit(@Body params: SetChargingLimitParams): Observable<Response<Boolean>>

    // premium sms pricing
    @POST("/mobile/api2/payment/getPremiumSMSPricing")
    fun getPremiumSMSPricing(@Body params: GetPremiumSMSPricingParams): Observable<Response<List<PremiumPriceList>>>

    // promo codes
    @GET("/mobile/api2/promoCode/getUserPromoCodes")
    fun getPromoCodes(@Query("evseID") evseID: Int?): Observable<Response<List<PromoCode>>>

    /**
     * Here evseID travels inside the JSON body, whereas getPromoCodes sends it as a query
     * parameter that Retrofit leaves out of the URL when it is null.
     */
    @POST("/mobile/api2/promoCode/getPromoCode")
    fun getPromoCode(@Body params: GetPromoCodeParams): Observable<Response<PromoCode>>

    @POST("/mobile/api2/promoCode/setUserDescription")
    fun setUserDescription(@Body params: SetPromoCodeDescriptionParams): Observable<Response<Boolean>>

    @POST("/mobile/api2/promoCode/redeemPromoCode")
    fun redeemPromoCode(@Body params: RedeemPromoCodeParams): Observable<Response<Boolean>>

    // csob
    @POST("/paymentMethod/csob/create")
    fun addPaymentMethod(@Query("returnUrl") returnUrl: String): Observable<Response<String>>

    /**
     * Pairs with addPaymentMethod above: that call sends a returnUrl as a query and gets a String
     * back, and this one posts the payID and paymentStatus and gets a PaymentMethod.
     */
    @POST("/paymentMethod/csob/create/finish")
    fun addPaymentMethodFinish(@Body params: CSOBPaymentMethodParams): Observable<Response<PaymentMethod>>

    // location
    @POST("/mobile/api2/location/getLocationsAvailability")
    fun getLocationsAvailability(@Body params: LocationAvailabilityParams = LocationAvailabilityParams()): Observable<Response<List<LocationState>>>

    /**
     * getLocation, getLocationByPhysicalReference and getLocationByQrCode all return the same
     * Location type and differ only in the key they send: an ID, a physical reference, or a code.
     */
    @POST("/mobile/api2/location/getLocation")
    fun getLocation(@Body params: GetLocationParams): Observable<Response<Location>>

    @POST("/mobile/api2/location/getLocationByPhysicalReference")
    fun getLocationByPhysicalReference(@Body params: PhysicalReferenceParams): Observable<Response<Location>>

    @POST("/mobile/api2/location/getLocationByQRCode")
    fun getLocationByQrCode(@Body params: QRCodeParams): Observable<Response<Location>>

    // vehicles
    @GET("/vehicle/list")
    fun getVehicles(): Observable<Response<List<Vehicle>>>

    @GET("/vehicle/template/list")
    fun getVehicleTemplates(): Observable<Response<List<VehicleTemplate>>>

    /**
     * The vehicleID fills the {vehicleID} path segment, and the same kind of Long ID is used by
     * deleteVehicle and updateVehicle.
     */
    @GET("/vehicle/{vehicleID}")
    fun getVehicle(@Path("vehicleID") vehicleID: Long): Observable<Response<Vehicle>>

    @DELETE("/vehicle/{vehicleID}")
    fun deleteVehicle(@Path("vehicleID") vehicleID: Long): Observable<Response<Unit>>


    /**
     * Creation posts the full Vehicle to the collection path, with its trailing slash, and a
     * Vehicle comes back in the Response, whereas updateVehicle puts the ID in the path and the
     * Vehicle in the body.
     */
    @POST("/vehicle/")
    fun insertVehicle(@Body vehicle: Vehicle): Observable<Response<Vehicle>>

    @PUT("/vehicle/{vehicleID}")
    fun updateVehicle(@Path("vehicleID") vehicleID: Long, @Body vehicle: Vehicle): Observable<Response<Vehicle>>

    // payment
    @GET("/payment/authorization/values")
    fun getAuthorizationValues(@Query("connectorID") connectorID: Int): Observable<Response<List<BigDecimal>>>

    // utils
    @GET("/mobile/api2/utils/getAvailableCountries")
    fun getAvailableCountries(): Observable<Response<List<CountryCode>>>

    @POST("/mobile/api2/feedback/reportProblem")
    fun reportProblem(@Body params: ReportProblemParams): Observable<Response<Boolean>>

    // external locations

    @GET("/location/external/{itemID}")
    fun getExternalLocation(@Path("itemID") externalLocationID: Int): Observable<Response<ExternalLocation>>

    /**
     * Paging starts at 0 when the caller omits page. Latitude and longitude go as query
     * parameters, and each call returns one Page, so further results need further calls with a
     * higher page number.
     */
    @GET("/location/external/ordered/")
    fun getExternalLocations(@Query("latitude") latitude: Double,
                             @Query("longitude") longitude: Double,
                             @Query("page") page: Int = 0): Observable<Response<Page<ExternalLocation>>>


    /**
     * The only field, email, becomes the whole JSON body of resetPassword.
     */
    data class ResetPasswordParams(
            val email: String
    )

    /**
     * Shared body for the four connector calls. promoID, authorizationAmount and vehicleID default
     * to null, so a caller that only selects a connector passes just evseID and connectorID.
     */
    data class StartChargingParams(
            val evseID: Int,
            val connectorID: Int,
            val promoID: Int? = null,
            val authorizationAmount: BigDecimal? = null,
            val vehicleID: Long? = null
    )

    data class StopChargingParams(
            val connectorID: Int
    )

    data class CSOBPaymentMethodParams(
            val payID: String,
            val paymentStatus: Int
    )

    data class SignUpParams(
            val username: String,
            val password: String,
            val agreeToMarketing: Boolean,
            val locale: String
    )

    /**
     * Every field is nullable, so a profile update can carry null for any value the user has not
     * filled in.
     */
    data class UpdateProfileParams(
            val customerForename: String?,
            val customerSurname: String?,
            val phoneNumber: String?,
            val address: String?,
            val taxIDNumber: String?,
            val companyIDNumber: String?,
            val companyName: String?
    )  {
        // Copies the seven editable fields out of a User, so an update can be built from a loaded
        // profile and then adjusted with the data class copy.
        constructor(user: User) : this(
                customerForename = user.customerForename,
                customerSurname = user.customerSurname,
                phoneNumber = user.phoneNumber,
                address = user.address,
                taxIDNumber = user.taxIDNumber,
                companyIDNumber = user.companyIDNumber,
                companyName = user.companyName
        )
    }

    data class ChangePasswordParams(
            val oldPassword: String,
            val newPassword: String
    )

    data class MessageParams(
            val userID: Int,
            val notification: String
    )

    /**
     * deviceOS defaults to "ANDROID" and development to false, so callers supply only the token,
     * device and app version details. deviceID may be null.
     */
    data class NotificationSetupParams(
            val gcmToken: String,
            val deviceID: String?,
            val appVersion: String,
            val appVersionCode: Int,
            val deviceInfo: String,
            val deviceOS: String = "ANDROID",
            val development: Boolean = false
    )

    data class GetActiveSessionParams(
            val connectorID: Int
    )

    /**
     * Used by both getCdrBySession and getPowerGraphData, unlike GetActiveSessionParams, which
     * carries a connector ID instead.
     */
    data class GetSessionParams(
            val sessionID: Int
    )

    data class RedeemFreeParkingParams(
            val code: String,
            val cdrID: Int
    )

    data class SetChargingLimitParams(
            val sessionID: Int,
            val userKwhLimit: Float
    )

    /**
     * The annotation makes Gson write physicalReference under the key physical_reference, while
     * locationID keeps its property name as its key and may be null.
     */
    data class PhysicalReferenceParams(
            @SerializedName("physical_reference")
            val physicalReference: String,
            val locationID: Int?
    )

    data class GetInvoiceParams(
            val cdrID: Int
    )

    data class PaymentMethodAddParams(
            val paymentMethodNonce: String
    )

    data class ReportProblemParams(
            val locationID: Int?,
            val subject: String,
            val description: String
    )

    data class DirectSignUpParams(val locale: String)

    data class GetPromoCodeParams(val promoID: Int, val evseID: Int?)

    data class SetPromoCodeDescriptionParams(val userDescription: String, val promoID: Int)

    data class RedeemPromoCodeParams(val code: String)

    data class GetPremiumSMSPricingParams(val connectorID: Int)

    data class QRCodeParams(val code: String)

    data class GetLocationParams(val locationID: Int)

    /**
     * getLocationsAvailability declares a fresh instance of this as its default body, so calling
     * it with no argument sends directOnly as false.
     */
    data class LocationAvailabilityParams(
            val directOnly: Boolean = false
    )
}
