// Stand-in for the charging operator's API server (see ApiServer.kt): the state it keeps in memory,
// starting from data.json, and the rules the app's calls run into. Chargers are simulated: energy,
// cost and time grow with the clock, a minute of charging per second of it (SPEED).
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class Backend {
    class Login(val token: String)

    class UserRec(val userID: Int, var email: String, var password: String, val role: String, val profile: JsonObject) {
        var paymentMethod: JsonObject? = null
        val pushRegistrations = mutableListOf<JsonObject>()
        val vehicles = mutableListOf<JsonObject>()
        val promoRedeems = mutableListOf<PromoRedeem>()
        /** Messages other drivers sent to this user, as the push server would forward them. */
        val receivedMessages = mutableListOf<JsonObject>()
    }

    class PromoRedeem(val promoID: Int, var usageLeft: Int, var energyLeft: Double, var userDescription: String?)

    inner class SessionRec(val sessionID: Int, val userID: Int, val connectorID: Int, val reservation: Boolean, val startMs: Long,
                           val promoID: Int?, val vehicleID: Long?) {
        var userKwhLimit = 0f
        var authorizationAmount: BigDecimal? = null
        var endMs: Long? = null
        val active get() = endMs == null
        val place get() = place(connectorID)
        val power get() = place.connector.get("powerOutput").asDouble
        fun simSeconds(): Double = ((endMs ?: now()) - startMs) / 1000.0 * SPEED
        fun kwh(): Double = if (reservation) 0.0 else power * simSeconds() / 3600
    }

    class CdrRec(val cdrID: Int, val session: SessionRec, val createdOn: Long, val energy: Double, val cost: Double, val sequenceID: Int,
                 var freeParkingState: String, val paymentMethod: JsonObject?)

    class Payment(val userID: Int, val returnUrl: String) {
        var approved = false
    }

    class Place(val location: JsonObject, val evse: JsonObject, val connector: JsonObject)

    private val gson = Gson()
    private lateinit var data: JsonObject
    val users = mutableMapOf<Int, UserRec>()
    val tokens = mutableMapOf<String, Int>()
    val sessions = mutableListOf<SessionRec>()
    val cdrs = mutableListOf<CdrRec>()
    val selectedConnectors = mutableMapOf<Int, Int>()
    val problemReports = mutableListOf<JsonObject>()
    private val payments = mutableMapOf<String, Payment>()
    private val resetAttempts = mutableMapOf<String, Int>()
    private val usedTickets = mutableSetOf<String>()
    private var nextID = 1000

    /**
     * The card gateway: like a billing service here it approves no payment, so no card is ever
     * registered and paid tariffs stay closed. Only a test may set it to approve.
     */
    @Volatile
    var gatewayApproves = false

    init {
        reset()
    }

    fun now(): Long = System.currentTimeMillis()

    /** The form net/core/DateDeserializer reads, in UTC. */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = UTC }

    fun date(ms: Long?): String? = ms?.let { dateFormat().format(Date(it)) }

    /** Back to the starting data, as after a restart. */
    @Synchronized
    fun reset() {
        data = JsonParser.parseReader(javaClass.getResourceAsStream("/stubs/server/data.json")!!.reader()).asJsonObject
        listOf(users, tokens, selectedConnectors, payments, resetAttempts).forEach { it.clear() }
        listOf(sessions, cdrs, problemReports).forEach { it.clear() }
        usedTickets.clear()
        gatewayApproves = false
        nextID = 1000
        for (u in data.getAsJsonArray("users").map { it.asJsonObject }) {
            val user = UserRec(u["userID"].asInt, u["email"].asString, u["password"].asString, u["role"].asString, u)
            user.paymentMethod = u["paymentMethod"]?.asJsonObject
            users[user.userID] = user
        }
        for (s in data.getAsJsonArray("sessions").map { it.asJsonObject }) {
            sessions += SessionRec(++nextID, s["userID"].asInt, s["connectorID"].asInt, false,
                now() - (s["startedMinutesAgo"].asLong * 60_000 / SPEED).toLong(), null, null)
        }
        for (s in data.getAsJsonArray("pastSessions").map { it.asJsonObject }) {
            val session = SessionRec(++nextID, s["userID"].asInt, s["connectorID"].asInt, false, now() - s["daysAgo"].asLong * 86_400_000, null, null)
            session.endMs = session.startMs + (s["minutes"].asLong * 60_000 / SPEED).toLong()
            sessions += session
            finish(session)
        }
    }

    // ---- users

    fun userByToken(token: String): UserRec? = tokens[token]?.let { users[it] }

    private fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun login(email: String, password: String): Login {
        val user = userByEmail(email)?.takeIf { it.password == password } ?: throw ApiError(401, "INVALID_CREDENTIALS", "Wrong e-mail or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.userID
        return Login(token)
    }

    private fun newUser(email: String, password: String, role: String): UserRec {
        if (password.length < 4) throw ApiError(400, "PARAMETER_IS_TOO_SHORT", "password")
        val user = UserRec((users.keys.maxOrNull() ?: 0) + 1, email, password, role, JsonObject())
        users[user.userID] = user
        return user
    }

    fun signUp(email: String, password: String, agreeToMarketing: Boolean): Boolean {
        if (!email.contains('@')) throw ApiError(400, "INVALID_EMAIL", email)
        if (userByEmail(email) != null) throw ApiError(409, "EMAIL_ALREADY_EXISTS", email)
        newUser(email, password, "USER").profile.addProperty("agreeToMarketing", agreeToMarketing)
        return true
    }

    fun directSignUp(locale: String): JsonObject {
        val password = UUID.randomUUID().toString()
        val user = newUser("direct-${UUID.randomUUID()}@example.com", password, "TEMPORARY_USER")
        user.profile.addProperty("locale", locale)
        return obj("email" to user.email, "password" to password)
    }

    /**
     * Sends no mail or reset link, where the operator's server would start a reset. It only counts
     * calls per lower-cased address, so with MAX_RESET_ATTEMPTS of 3 the fourth call for the same
     * address answers 429.
     */
    fun resetPassword(email: String): Boolean {
        val attempts = (resetAttempts[email.lowercase()] ?: 0) + 1
        resetAttempts[email.lowercase()] = attempts
        if (attempts > MAX_RESET_ATTEMPTS) throw ApiError(429, "TOO_MANY_RESET_ATTEMPTS", email)
        return true
    }

    fun changePassword(user: UserRec, oldPassword: String, newPassword: String): Boolean {
        if (oldPassword != user.password) throw ApiError(400, "INVALID_CREDENTIALS", "Wrong password")
        if (newPassword.length < 4) throw ApiError(400, "PARAMETER_IS_TOO_SHORT", "newPassword")
        user.password = newPassword
        return true
    }

    fun registerPush(user: UserRec, registration: JsonObject): Boolean {
        user.pushRegistrations.removeAll { it["deviceID"] == registration["deviceID"] }
        user.pushRegistrations += registration
        return true
    }

    fun profile(user: UserRec): JsonObject {
        val json = obj("userID" to user.userID, "email" to user.email, "role" to user.role, "paymentMethod" to user.paymentMethod)
        for (field in PROFILE_FIELDS) json.add(field, user.profile[field] ?: JsonNull.INSTANCE)
        return json
    }

    fun updateProfile(user: UserRec, update: JsonObject): Boolean {
        for (field in PROFILE_FIELDS) update[field]?.let { user.profile.add(field, it) }
        return true
    }

    fun removePaymentMethod(user: UserRec): Boolean {
        if (sessions.any { it.active && it.userID == user.userID && !it.reservation }) throw ApiError(409, "CANNOT_REMOVE_DURING_CHARGING", "A charge is running")
        if (user.paymentMethod == null) throw ApiError(404, "NO_SUCH_ENTITY", "No payment card")
        user.paymentMethod = null
        return true
    }

    fun sendUserToUser(from: UserRec, toUserID: Int, notification: String): JsonObject {
        val recipient = users[toUserID] ?: throw ApiError(404, "NO_SUCH_ENTITY", "No user $toUserID")
        recipient.receivedMessages += obj("type" to "USER_TO_USER", "username" to recipient.email, "data" to notification, "fromUserID" to from.userID)
        return JsonObject()
    }

    // ---- the card gateway

    fun startCardRegistration(user: UserRec, returnUrl: String): String {
        val payId = UUID.randomUUID().toString()
        payments[payId] = Payment(user.userID, returnUrl)
        return payId
    }

    fun gatewayPage(payId: String): String {
        payments[payId] ?: throw ApiError(404, "NO_SUCH_ENTITY", payId)
        return "<html><body><h3>Card payment gateway (stand-in)</h3><form method=\"post\" action=\"$payId/pay\">" +
            "<input name=\"card\" placeholder=\"Card number\"/><button type=\"submit\">Pay</button></form></body></html>"
    }

    /** The card form is sent: the gateway approves or declines, then returns to the app's URL. */
    fun gatewayPay(payId: String): String {
        val payment = payments[payId] ?: throw ApiError(404, "NO_SUCH_ENTITY", payId)
        // The posted card number is never read, unlike a real gateway, which checks the card. Only
        // gatewayApproves decides the outcome.
        payment.approved = gatewayApproves
        if (payment.approved) {
            // Every approved card gets the same masked number, not the digits of the card that was
            // entered.
            users[payment.userID]!!.paymentMethod = obj("id" to ++nextID, "state" to "ACTIVE", "maskedNumber" to "**** 4242")
        }
        return "${payment.returnUrl}?resultCode=${if (payment.approved) 0 else 1}&payId=$payId&paymentStatus=${if (payment.approved) 7 else 6}"
    }

    fun finishCardRegistration(user: UserRec, payId: String): JsonObject {
        val payment = payments[payId]?.takeIf { it.userID == user.userID && it.approved }
            ?: throw ApiError(402, "PAYMENT_NOT_APPROVED", "The card was not verified")
        return users[payment.userID]!!.paymentMethod!!
    }

    // ---- stations

    private val locations get() = data.getAsJsonArray("locations").map { it.asJsonObject }
    private fun evses(location: JsonObject) = location.getAsJsonArray("evses").map { it.asJsonObject }
    private fun connectors(evse: JsonObject) = evse.getAsJsonArray("connectors").map { it.asJsonObject }

    fun place(connectorID: Int): Place {
        for (location in locations) for (evse in evses(location)) for (connector in connectors(evse)) {
            if (connector["connectorID"].asInt == connectorID) return Place(location, evse, connector)
        }
        throw ApiError(404, "NO_SUCH_ENTITY", "No connector $connectorID")
    }

    private fun activeSession(connectorID: Int) = sessions.firstOrNull { it.active && it.connectorID == connectorID }

    private fun free(connector: JsonObject, evse: JsonObject) =
        connector["available"].asBoolean && evse["status"].asString != "OUTOFORDER" && activeSession(connector["connectorID"].asInt) == null

    /** The location with its EVSEs' sessions; an open one with every connector taken is BUSY. */
    private fun liveLocation(location: JsonObject, askedEvse: JsonObject? = null): JsonObject {
        val live = location.deepCopy()
        val connectors = evses(location).flatMap { evse -> connectors(evse).map { it to evse } }
        if (live["status"].asString == "OPEN" && connectors.none { (c, e) -> free(c, e) } && connectors.any { (c, _) -> activeSession(c["connectorID"].asInt) != null }) {
            live.addProperty("status", "BUSY")
        }
        for (evse in evses(live)) {
            val session = connectors(evse).firstNotNullOfOrNull { activeSession(it["connectorID"].asInt) } ?: continue
            evse.addProperty("status", if (session.reservation) "RESERVED" else "CHARGING")
            evse.add("activeSession", obj("sessionID" to session.sessionID, "userID" to session.userID, "status" to "ACTIVE",
                "polyfazerState" to state(session), "kwh" to session.kwh(), "currency" to currency(session.place)))
        }
        // Asked for by one of its EVSEs, the location also names that one.
        askedEvse?.let { asked -> live.add("evse", evses(live).first { it["evseID"] == asked["evseID"] }) }
        return live
    }

    fun location(locationID: Int): JsonObject =
        liveLocation(locations.firstOrNull { it["locationID"].asInt == locationID } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No location $locationID"))

    fun locationByPhysicalReference(reference: String, locationID: Int?): JsonObject {
        for (location in locations) {
            if (locationID != null && location["locationID"].asInt != locationID) continue
            val evse = evses(location).firstOrNull { it["physicalReference"]?.asString.equals(reference, ignoreCase = true) } ?: continue
            return liveLocation(location, evse)
        }
        throw ApiError(404, "NO_SUCH_ENTITY", "No station $reference")
    }

    fun locationByQrCode(code: String): JsonObject {
        for (location in locations) {
            val evse = evses(location).firstOrNull { it["qrCode"]?.asString == code.trim() } ?: continue
            return liveLocation(location, evse)
        }
        throw ApiError(404, "NO_SUCH_ENTITY", "No station for code $code")
    }

    fun locationStates(): JsonArray = array(locations.map { location ->
        val live = liveLocation(location)
        val evses = array(evses(live).map { evse ->
            val evseSessions = sessions.filter { s -> s.active && connectors(evse).any { it["connectorID"].asInt == s.connectorID } }
            val base = evses(location).first { it["evseID"] == evse["evseID"] }
            obj("evseID" to evse["evseID"], "status" to evse["status"], "physicalReference" to evse["physicalReference"],
                "connectors" to array(connectors(evse).map { c ->
                    obj("connectorID" to c["connectorID"], "isAvailable" to free(c, base), "powerOutput" to c["powerOutput"], "standard" to c["standard"])
                }),
                "sessions" to array(evseSessions.map {
                    obj("sessionID" to it.sessionID, "userID" to it.userID, "status" to "ACTIVE", "polyfazerState" to state(it), "kwh" to it.kwh(),
                        "currency" to currency(it.place), "start_datetime" to date(reportedStart(it)))
                }))
        })
        obj("locationID" to location["locationID"], "name" to location["name"], "coordinates" to location["coordinates"], "status" to live["status"],
            "country" to location["country"], "isDevelopment" to false, "opening_times" to location["opening_times"], "images" to location["images"],
            "polyfazerEnabled" to location["polyfazerEnabled"], "currentInfoList" to location["currentInfoList"], "evses" to evses)
    })

    fun countries(): JsonArray = data.getAsJsonArray("countries")

    fun notices(): JsonArray = data.getAsJsonArray("notices")

    fun terms(applicationType: String?): String = data[if (applicationType == "DEFAULT") "terms" else "termsDirectSignUp"].asString

    fun contact(): String = data["contact"].asString

    fun reportProblem(user: UserRec?, locationID: Int?, subject: String, description: String): Boolean {
        if (subject.isBlank() || description.isBlank()) throw ApiError(400, "PARAMETER_IS_TOO_SHORT", "subject and description")
        if (locationID != null) location(locationID)
        problemReports += obj("userID" to user?.userID, "locationID" to locationID, "subject" to subject, "description" to description)
        return true
    }

    fun externalLocations(latitude: Double, longitude: Double, page: Int): JsonObject {
        val all = externalLocations.sortedBy {
            val address = it.getAsJsonObject("address")
            if (latitude == 0.0 && longitude == 0.0) it["id"].asDouble
            else distanceKm(latitude, longitude, address["latitude"].asDouble, address["longitude"].asDouble)
        }
        val size = data["externalPageSize"].asInt
        val content = all.drop(page * size).take(size)
        val pages = (all.size + size - 1) / size
        return obj("content" to array(content), "first" to (page == 0), "last" to (page >= pages - 1), "number" to page, "size" to size,
            "numberOfElements" to content.size, "totalElements" to all.size, "totalPages" to pages)
    }

    private val externalLocations get() = data.getAsJsonArray("externalLocations").map { it.asJsonObject }

    fun externalLocation(id: Int): JsonObject = externalLocations.firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No external station $id")

    // ---- charging

    private fun currency(place: Place) = place.connector.getAsJsonObject("polyfazerTariff")?.get("currency")?.asString
        ?: data.getAsJsonObject("currencies")[place.location["country"].asString].asString

    private fun isFree(place: Place) = place.connector.getAsJsonObject("polyfazerTariff").getAsJsonArray("elements")
        .all { e -> e.asJsonObject.getAsJsonArray("price_components").all { it.asJsonObject["price"].asDouble <= 0 } }

    private fun state(session: SessionRec) = when {
        !session.active -> "STOPPED"
        session.reservation -> "RESERVED"
        else -> "CHARGING"
    }

    private fun reportedStart(session: SessionRec) = (session.endMs ?: now()) - (session.simSeconds() * 1000).toLong()

    private fun cost(session: SessionRec): Double {
        var total = 0.0
        var minimum = 0.0
        val hours = session.simSeconds() / 3600
        for (element in session.place.connector.getAsJsonObject("polyfazerTariff").getAsJsonArray("elements")) {
            for (component in element.asJsonObject.getAsJsonArray("price_components").map { it.asJsonObject }) {
                val price = component["price"].asDouble
                when (component["type"].asString) {
                    "ENERGY" -> total += price * session.kwh()
                    "FLAT" -> if (!session.reservation) total += price
                    "TIME", "PARKING_TIME" -> if (!session.reservation) total += price * hours
                    "RESERVATION_TIME" -> if (session.reservation) total += price * hours
                    "MINIMUM_FEE" -> minimum = price
                }
            }
        }
        return Math.round(max(total, if (total > 0) minimum else 0.0) * 100) / 100.0
    }

    private fun vehicleCapacity(session: SessionRec) =
        users[session.userID]?.vehicles?.firstOrNull { it["id"].asLong == session.vehicleID }?.get("batteryCapacity")?.asDouble

    /** Ends each charge that reached its limit or filled its vehicle's battery, at the moment it did. */
    fun settle() {
        for (session in sessions.filter { it.active && !it.reservation }) {
            val limit = min(if (session.userKwhLimit > 0) session.userKwhLimit.toDouble() else Double.MAX_VALUE,
                vehicleCapacity(session)?.let { it * (100 - START_BATTERY) / 100 } ?: Double.MAX_VALUE)
            if (session.kwh() >= limit) {
                session.endMs = session.startMs + (limit / session.power * 3600 / SPEED * 1000).toLong()
                finish(session)
            }
        }
    }

    private fun finish(session: SessionRec) {
        selectedConnectors.remove(session.connectorID)
        val user = users[session.userID]!!
        val promo = promo(session.promoID)
        val discount = promo?.get("discount")?.asInt ?: 0
        val cost = Math.round(cost(session) * (100 - discount)) / 100.0
        user.promoRedeems.firstOrNull { it.promoID == session.promoID }?.let { redeem ->
            if (promo!!["usageQuota"].asInt > 0) redeem.usageLeft--
            if (promo["energyQuota"].asDouble > 0) redeem.energyLeft = max(0.0, redeem.energyLeft - session.kwh())
        }
        val parking = if (session.place.location["elvisParkingEnabled"]?.asBoolean == true && !session.reservation) "AVAILABLE" else "UNAVAILABLE"
        // The cost is only recorded, along with the card on file. Nothing is charged to that card,
        // as the operator's billing would do.
        cdrs += CdrRec(++nextID, session, session.endMs!!, session.kwh(), cost, if (cost > 0) cdrs.count { it.sequenceID > 0 } + 1 else 0,
            parking, user.paymentMethod)
    }

    private fun graphSample(session: SessionRec, seconds: Int): Pair<Double, Double> {
        val power = session.power * max(0.5, 1 - seconds / 14_400.0)
        val voltage = session.place.connector["voltage"].asDouble
        return power to power * 1000 / voltage
    }

    fun sessionJson(session: SessionRec): JsonObject {
        val place = session.place
        val user = users[session.userID]!!
        val seconds = session.simSeconds().toInt()
        val battery = vehicleCapacity(session)?.let { min(100.0, START_BATTERY + session.kwh() / it * 100) }
        val sample = graphSample(session, seconds / 10 * 10)
        val location = liveLocation(place.location, place.evse)
        return obj("sessionID" to session.sessionID, "userID" to session.userID, "kwh" to session.kwh(), "promoID" to session.promoID,
            "promoCode" to session.promoID?.let { id -> user.promoRedeems.firstOrNull { it.promoID == id }?.let { promoJson(it, null) } },
            "start_datetime" to date(reportedStart(session)), "end_datetime" to date(session.endMs),
            "sessionType" to if (session.reservation) "RESERVATION" else "CHARGING", "kwhLimit" to 0, "userKwhLimit" to session.userKwhLimit,
            "currency" to currency(place), "batteryState" to battery, "status" to if (session.active) "ACTIVE" else "COMPLETED",
            "polyfazerState" to state(session), "total_cost" to cost(session),
            "graphEntry" to if (session.reservation) null else obj("timeFromStartSeconds" to seconds / 10 * 10, "value" to sample.second, "powerValue" to sample.first),
            "vehicle" to user.vehicles.firstOrNull { it["id"].asLong == session.vehicleID }, "location" to location, "connector" to place.connector)
    }

    private fun userSession(user: UserRec, sessionID: Int) =
        sessions.firstOrNull { it.sessionID == sessionID && it.userID == user.userID } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No session $sessionID")

    fun selectConnector(user: UserRec, connectorID: Int): Boolean {
        val session = activeSession(connectorID)
        if (session != null && session.userID != user.userID) throw ApiError(409, "EVSE_NOT_AVAILABLE", "In use")
        place(connectorID)
        selectedConnectors[connectorID] = user.userID
        return true
    }

    fun deselectConnector(user: UserRec, connectorID: Int): Boolean {
        if (selectedConnectors[connectorID] == user.userID) selectedConnectors.remove(connectorID)
        return true
    }

    private fun checkUsable(user: UserRec, place: Place, connectorID: Int) {
        val closed = place.location["status"].asString == "CLOSED" && place.location["charging_when_closed"]?.asBoolean != true
        if (closed || place.location["status"].asString == "BROKEN" || place.evse["status"].asString == "OUTOFORDER" || !place.connector["available"].asBoolean) {
            throw ApiError(409, "EVSE_NOT_AVAILABLE", "The charging point is out of service")
        }
        val session = activeSession(connectorID)
        if (session != null && (session.userID != user.userID || !session.reservation)) throw ApiError(409, "EVSE_NOT_AVAILABLE", "In use")
    }

    fun reserve(user: UserRec, connectorID: Int): JsonObject {
        val place = place(connectorID)
        checkUsable(user, place, connectorID)
        if (!place.connector["reservationSupported"].asBoolean || activeSession(connectorID) != null) throw ApiError(409, "EVSE_NOT_AVAILABLE", "No reservation here")
        if (!isFree(place) && user.paymentMethod == null) throw ApiError(402, "PAYMENT_METHOD_REQUIRED", "Add a payment card")
        val session = SessionRec(++nextID, user.userID, connectorID, true, now(), null, null)
        sessions += session
        return obj("session" to sessionJson(session))
    }

    fun start(user: UserRec, connectorID: Int, promoID: Int?, vehicleID: Long?, authorizationAmount: BigDecimal?): JsonObject {
        val place = place(connectorID)
        checkUsable(user, place, connectorID)
        if (promoID != null) {
            val redeem = user.promoRedeems.firstOrNull { it.promoID == promoID && !usedUp(it) } ?: throw ApiError(400, "PROMO_CODE_NOT_VALID", "$promoID")
            if (!applicable(promo(promoID)!!, place.evse["evseID"].asInt)) throw ApiError(400, "PROMO_CODE_RESTRICTED", "$promoID")
            if (sessions.any { it.active && it.userID == user.userID && it.promoID == redeem.promoID }) throw ApiError(409, "PROMO_CODE_IN_USE", "$promoID")
        }
        if (!isFree(place) && promo(promoID)?.get("discount")?.asInt != 100 && user.paymentMethod == null) {
            throw ApiError(402, "PAYMENT_METHOD_REQUIRED", "Add a payment card")
        }
        if (vehicleID != null && user.vehicles.none { it["id"].asLong == vehicleID }) throw ApiError(404, "NO_SUCH_ENTITY", "No vehicle $vehicleID")
        activeSession(connectorID)?.let { it.endMs = now() }
        val session = SessionRec(++nextID, user.userID, connectorID, false, now(), promoID, vehicleID)
        // Kept on the session but read nowhere here, so no amount is reserved on the card as it
        // would be when a real charge starts.
        session.authorizationAmount = authorizationAmount
        sessions += session
        selectedConnectors.remove(connectorID)
        return obj("session" to sessionJson(session))
    }

    fun stop(user: UserRec, connectorID: Int, reservation: Boolean): JsonObject {
        val session = activeSession(connectorID)?.takeIf { it.userID == user.userID && it.reservation == reservation }
            ?: throw ApiError(404, "NO_SUCH_ENTITY", "Nothing to stop on $connectorID")
        session.endMs = now()
        finish(session)
        return obj("session" to sessionJson(session))
    }

    /** The session on a connector, whoever's it is; the app tells its own from another driver's. */
    fun activeSession(connectorID: Int, user: UserRec): JsonObject {
        place(connectorID)
        return sessionJson(activeSession(connectorID) ?: throw ApiError(404, "NO_SUCH_ENTITY", "No session on $connectorID"))
    }

    fun activeSessions(user: UserRec): JsonArray = array(sessions.filter { it.active && it.userID == user.userID }.map { sessionJson(it) })

    fun temporaryUserSession(user: UserRec): JsonObject {
        val session = sessions.lastOrNull { it.userID == user.userID } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No session yet")
        return obj("session" to sessionJson(session), "cdr" to cdrs.firstOrNull { it.session === session }?.let { cdrJson(it) })
    }

    fun setChargingLimit(user: UserRec, sessionID: Int, limit: Float): Boolean {
        userSession(user, sessionID).takeIf { it.active }?.userKwhLimit = limit
        return true
    }

    fun sessionGraph(user: UserRec, sessionID: Int): JsonObject {
        val session = userSession(user, sessionID)
        val times = (0..session.simSeconds().toInt() step 10).toList()
        val samples = times.map { graphSample(session, it) }
        return obj("timeFromStartSeconds" to times, "power" to samples.map { it.first }, "current" to samples.map { it.second })
    }

    fun premiumSms(connectorID: Int): JsonElement = data.getAsJsonObject("premiumSms")[place(connectorID).location["country"].asString] ?: JsonArray()

    fun authorizationValues(connectorID: Int): JsonElement = data.getAsJsonObject("authorizationValues")[currency(place(connectorID))] ?: JsonArray()

    // ---- charge records

    private fun userCdr(user: UserRec, cdrID: Int) =
        cdrs.firstOrNull { it.cdrID == cdrID && it.session.userID == user.userID } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No charge record $cdrID")

    fun cdrJson(cdr: CdrRec): JsonObject {
        val session = cdr.session
        val location = session.place.location.deepCopy().apply { remove("evses") }
        return obj("cdrID" to cdr.cdrID, "sessionID" to session.sessionID, "total_energy" to cdr.energy, "total_cost" to cdr.cost,
            "currency" to currency(session.place), "createdOn" to date(cdr.createdOn), "state" to "SETTLED", "sequenceID" to cdr.sequenceID,
            "promoCode" to session.promoID?.let { promo(it) }, "freeParkingState" to cdr.freeParkingState,
            "durationSeconds" to session.simSeconds().toLong(), "paymentMethod" to cdr.paymentMethod, "location" to location,
            "sessionType" to if (session.reservation) "RESERVATION" else "CHARGING")
    }

    fun cdrs(user: UserRec): JsonArray = array(cdrs.filter { it.session.userID == user.userID }.sortedByDescending { it.createdOn }.map { cdrJson(it) })

    fun cdrBySession(user: UserRec, sessionID: Int): JsonObject =
        cdrJson(cdrs.firstOrNull { it.session === userSession(user, sessionID) } ?: throw ApiError(404, "NO_SUCH_ENTITY", "Still running"))

    fun cdrTotals(user: UserRec): JsonObject {
        val month = { ms: Long -> Calendar.getInstance(UTC).apply { timeInMillis = ms }.let { it[Calendar.YEAR] * 12 + it[Calendar.MONTH] } }
        val thisMonth = month(now())
        val totals = { m: Int ->
            array(cdrs.filter { it.session.userID == user.userID && month(it.createdOn) == m }.groupBy { currency(it.session.place) }.map { (currency, list) ->
                obj("amount" to list.sumOf { it.cost }, "currency" to currency, "energyAmount" to list.sumOf { it.energy })
            })
        }
        return obj("thisMonthTotals" to totals(thisMonth), "previousMonthTotals" to totals(thisMonth - 1), "thisMonthIndex" to thisMonth % 12)
    }

    fun invoice(user: UserRec, cdrID: Int): String {
        val cdr = userCdr(user, cdrID).takeIf { it.sequenceID > 0 } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No invoice for $cdrID")
        val lines = listOf("Invoice ${cdr.sequenceID}", "Station: ${cdr.session.place.location["name"].asString}",
            "Energy: ${"%.2f".format(Locale.US, cdr.energy)} kWh", "Total: ${"%.2f".format(Locale.US, cdr.cost)} ${currency(cdr.session.place)}")
        return Base64.getEncoder().encodeToString(Pdf.page(lines))
    }

    fun redeemFreeParking(user: UserRec, code: String, cdrID: Int): JsonObject {
        val cdr = userCdr(user, cdrID)
        when (cdr.freeParkingState) {
            "UNAVAILABLE" -> throw ApiError(400, "ORDER_NOT_ELIGIBLE", "$cdrID")
            "REDEEMED" -> throw ApiError(409, "ALREADY_REDEEMED", "$cdrID")
        }
        val ticket = code.trim().uppercase()
        if (ticket !in data.getAsJsonArray("parkingTickets").map { it.asString } || ticket in usedTickets) throw ApiError(400, "INVALID_TICKET_CODE", code)
        usedTickets += ticket
        cdr.freeParkingState = "REDEEMED"
        return obj("success" to true, "ticket" to ticket)
    }

    // ---- promo codes

    private val promos get() = data.getAsJsonArray("promoCodes").map { it.asJsonObject }

    private fun promo(promoID: Int?): JsonObject? = promos.firstOrNull { it["promoID"].asInt == promoID }

    private fun applicable(promo: JsonObject, evseID: Int?) = evseID == null || promo["evseIDs"]?.asJsonArray?.any { it.asInt == evseID } ?: true

    private fun usedUp(redeem: PromoRedeem): Boolean {
        val promo = promo(redeem.promoID)!!
        return (promo["usageQuota"].asInt > 0 && redeem.usageLeft <= 0) || (promo["energyQuota"].asDouble > 0 && redeem.energyLeft <= 0)
    }

    private fun promoJson(redeem: PromoRedeem, evseID: Int?): JsonObject {
        val promo = promo(redeem.promoID)!!
        return obj("promoID" to redeem.promoID, "code" to promo["code"], "publicDescription" to promo["publicDescription"], "validUntil" to promo["validUntil"],
            "discount" to promo["discount"], "amountQuota" to promo["amountQuota"], "energyQuota" to promo["energyQuota"], "pickable" to applicable(promo, evseID),
            "redeems" to array(listOf(obj("usageLeft" to redeem.usageLeft, "energyLeft" to redeem.energyLeft, "amountLeft" to 0, "userDescription" to redeem.userDescription))))
    }

    fun promoCodes(user: UserRec, evseID: Int?): JsonArray = array(user.promoRedeems.filterNot { usedUp(it) }.map { promoJson(it, evseID) })

    fun promoCode(user: UserRec, promoID: Int, evseID: Int?): JsonObject {
        val redeem = user.promoRedeems.firstOrNull { it.promoID == promoID && !usedUp(it) } ?: throw ApiError(404, "NO_SUCH_ENTITY", "$promoID")
        if (!applicable(promo(promoID)!!, evseID)) throw ApiError(400, "PROMO_CODE_NOT_APPLICABLE", "$promoID")
        return promoJson(redeem, evseID)
    }

    fun setPromoDescription(user: UserRec, promoID: Int, description: String): Boolean {
        (user.promoRedeems.firstOrNull { it.promoID == promoID } ?: throw ApiError(404, "NO_SUCH_ENTITY", "$promoID")).userDescription = description
        return true
    }

    fun redeemPromoCode(user: UserRec, code: String): Boolean {
        if (code.trim().length < 4) throw ApiError(400, "PARAMETER_IS_TOO_SHORT", "code")
        val promo = promos.firstOrNull { it["code"].asString.equals(code.trim(), ignoreCase = true) }
        val validUntil = promo?.get("validUntil")?.asString?.let { dateFormat().parse(it).time }
        if (promo == null || (validUntil != null && validUntil < now())) throw ApiError(404, "CODE_INVALID_OR_EXPIRED", code)
        if (user.promoRedeems.any { it.promoID == promo["promoID"].asInt }) throw ApiError(409, "CODE_ALREADY_REDEEMED", code)
        user.promoRedeems += PromoRedeem(promo["promoID"].asInt, promo["usageQuota"].asInt, promo["energyQuota"].asDouble, null)
        return true
    }

    // ---- vehicles

    fun vehicleTemplates(): JsonArray = data.getAsJsonArray("vehicleTemplates")

    private fun template(id: Long) = vehicleTemplates().map { it.asJsonObject }.firstOrNull { it["id"].asLong == id } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No template $id")

    fun vehicles(user: UserRec): JsonArray = array(user.vehicles)

    fun vehicle(user: UserRec, id: Long): JsonObject = user.vehicles.firstOrNull { it["id"].asLong == id } ?: throw ApiError(404, "NO_SUCH_ENTITY", "No vehicle $id")

    fun deleteVehicle(user: UserRec, id: Long): Boolean {
        user.vehicles.remove(vehicle(user, id))
        return true
    }

    fun saveVehicle(user: UserRec, id: Long?, body: JsonObject): JsonObject {
        if (body["name"]?.asString.isNullOrBlank()) throw ApiError(400, "PARAMETER_IS_TOO_SHORT", "name")
        val template = template(body.getAsJsonObject("vehicleTemplate")["id"].asLong)
        val vehicle = obj("id" to (id ?: (++nextID).toLong()), "name" to body["name"], "vehicleTemplate" to template, "batteryCapacity" to body["batteryCapacity"],
            "rangeKm" to body["rangeKm"], "color" to body["color"])
        if (id == null) user.vehicles += vehicle else user.vehicles[user.vehicles.indexOf(vehicle(user, id))] = vehicle
        return vehicle
    }

    // ---- images

    fun vehicleImage(templateID: Long, color: String?, thumbnail: Boolean): ByteArray {
        template(templateID)
        val rgb = color?.removePrefix("#")?.toIntOrNull(16) ?: 0xFFFFFF
        val (w, h) = if (thumbnail) 96 to 48 else 320 to 160
        // Draws a plain rectangle in the asked colour, or 0xFFFFFF when the colour is missing or
        // not hex, instead of a picture of the vehicle model.
        return Png.encode(w, h) { x, y -> if (y > h / 5 && y < h * 4 / 5 && x > w / 10 && x < w * 9 / 10) rgb else -1 }
    }

    fun stationImage(number: Int, thumbnail: Boolean): ByteArray {
        val rgb = STATION_COLORS[number % STATION_COLORS.size]
        return if (thumbnail) Png.encode(96, 96) { _, _ -> rgb } else Png.encode(320, 180) { _, _ -> rgb }
    }

    fun standardIcon(standard: String): ByteArray {
        val rgb = STATION_COLORS[Math.floorMod(standard.hashCode(), STATION_COLORS.size)]
        return Png.encode(48, 48) { x, y -> if ((x - 24) * (x - 24) + (y - 24) * (y - 24) < 400) rgb else -1 }
    }

    // ---- JSON helpers

    private fun tree(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        else -> gson.toJsonTree(value)
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, tree(v)) } }

    private fun array(items: List<Any?>) = JsonArray().apply { items.forEach { add(tree(it)) } }

    companion object {
        /** Simulated charging runs this much faster than the clock: a minute per second. */
        const val SPEED = 60.0
        const val START_BATTERY = 20.0
        const val MAX_RESET_ATTEMPTS = 3
        val UTC: TimeZone = TimeZone.getTimeZone("UTC")
        val PROFILE_FIELDS = listOf("customerForename", "customerSurname", "phoneNumber", "address", "taxIDNumber", "companyIDNumber", "companyName")
        val STATION_COLORS = intArrayOf(0x90A4AE, 0x81C784, 0x64B5F6, 0xFFB74D, 0xBA68C8, 0x4DB6AC)

        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
            return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }
    }
}
