// Stand-in for the charging operator's API server that the app's Retrofit interface
// (net/livedata/LiveDataRepository.kt) talks to; the real server commands the chargers and can't be
// had here. This file is the HTTP side: routes, auth token, bodies and error replies. Backend.kt holds
// the state. Run it alone with the README's command; tests and the start example start it in-process.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ApiServer(val port: Int = DEFAULT_PORT, val backend: Backend = Backend()) {
    private var server: HttpServer? = null
    private val gson = GsonBuilder().serializeNulls().create()

    private class Route(val method: String, val path: Regex, val auth: Boolean, val handler: (Call) -> Any?)

    /** One request: its path groups, query, JSON body and the signed-in user, if any. */
    inner class Call(val exchange: HttpExchange, val groups: List<String>, val query: Map<String, String>, val body: String) {
        val json: JsonObject by lazy { if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject }
        var user: Backend.UserRec? = null
        val me: Backend.UserRec get() = user ?: throw ApiError(401, "UNAUTHORIZED", "Sign in first")
        fun int(name: String): Int = json.get(name)?.takeUnless { it.isJsonNull }?.asInt ?: throw ApiError(400, "MISSING_PARAMETER", name)
        fun intOrNull(name: String): Int? = json.get(name)?.takeUnless { it.isJsonNull }?.asInt
        fun string(name: String): String = json.get(name)?.takeUnless { it.isJsonNull }?.asString ?: throw ApiError(400, "MISSING_PARAMETER", name)
        fun form(): Map<String, String> = parseQuery(body)
    }

    private val routes = mutableListOf<Route>()

    private fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, Regex(path), auth, handler)
    }

    init {
        val b = backend
        val api = "/mobile/api2"
        route("POST", "/auth/login", auth = false) { c -> c.form().let { b.login(it["username"] ?: "", it["password"] ?: "") } }
        route("POST", "$api/user/directSignUp", auth = false) { c -> b.directSignUp(c.string("locale")) }
        route("POST", "$api/user/signUp", auth = false) { c -> b.signUp(c.string("username"), c.string("password"), c.json.get("agreeToMarketing")?.asBoolean ?: false) }
        route("POST", "$api/user/resetPasswordStart", auth = false) { c -> b.resetPassword(c.string("email")) }
        route("POST", "$api/user/changePassword") { c -> b.changePassword(c.me, c.string("oldPassword"), c.string("newPassword")) }
        route("POST", "$api/notification/notificationRegister") { c -> b.registerPush(c.me, c.json) }
        route("GET", "$api/user/getProfile") { c -> b.profile(c.me) }
        route("PUT", "$api/user/updateProfile") { c -> b.updateProfile(c.me, c.json) }
        route("GET", "$api/getCriticalNotifications", auth = false) { b.notices() }
        route("POST", "$api/notification/sendUserToUserNotification") { c -> b.sendUserToUser(c.me, c.int("userID"), c.string("notification")) }
        route("GET", "$api/session/getUserSessions") { c -> b.activeSessions(c.me) }
        route("GET", "$api/session/getTemporaryUserSession") { c -> b.temporaryUserSession(c.me) }
        route("DELETE", "$api/payment/paymentMethodRemove") { c -> b.removePaymentMethod(c.me) }
        route("POST", "$api/session/redeemFreeParking") { c -> b.redeemFreeParking(c.me, c.string("code"), c.int("cdrID")) }
        route("GET", "/info/terms", auth = false) { c -> b.terms(c.query["applicationType"]) }
        route("GET", "/info/contact", auth = false) { b.contact() }
        route("GET", "$api/payment/getUserCdrs") { c -> b.cdrs(c.me) }
        route("GET", "$api/session/getCdrTotals") { c -> b.cdrTotals(c.me) }
        route("POST", "$api/session/getActiveSession") { c -> b.activeSession(c.int("connectorID"), c.me) }
        route("POST", "$api/payment/getCdrBySession") { c -> b.cdrBySession(c.me, c.int("sessionID")) }
        route("POST", "$api/session/getSessionGraph") { c -> b.sessionGraph(c.me, c.int("sessionID")) }
        route("POST", "$api/getInvoicePDF") { c -> b.invoice(c.me, c.int("cdrID")) }
        route("POST", "$api/charging/selectConnector") { c -> b.selectConnector(c.me, c.int("connectorID")) }
        route("POST", "$api/charging/deselectConnector") { c -> b.deselectConnector(c.me, c.int("connectorID")) }
        route("POST", "$api/charging/reserve") { c -> b.reserve(c.me, c.int("connectorID")) }
        route("POST", "$api/charging/reservation/cancel") { c -> b.stop(c.me, c.int("connectorID"), reservation = true) }
        route("POST", "$api/charging/startCharging") { c ->
            b.start(c.me, c.int("connectorID"), c.intOrNull("promoID"), c.json.get("vehicleID")?.takeUnless { it.isJsonNull }?.asLong,
                c.json.get("authorizationAmount")?.takeUnless { it.isJsonNull }?.asBigDecimal)
        }
        route("POST", "$api/charging/stopCharging") { c -> b.stop(c.me, c.int("connectorID"), reservation = false) }
        route("POST", "$api/session/setChargingLimit") { c -> b.setChargingLimit(c.me, c.int("sessionID"), c.json.get("userKwhLimit").asFloat) }
        route("POST", "$api/payment/getPremiumSMSPricing") { c -> b.premiumSms(c.int("connectorID")) }
        route("GET", "$api/promoCode/getUserPromoCodes") { c -> b.promoCodes(c.me, c.query["evseID"]?.toInt()) }
        route("POST", "$api/promoCode/getPromoCode") { c -> b.promoCode(c.me, c.int("promoID"), c.intOrNull("evseID")) }
        route("POST", "$api/promoCode/setUserDescription") { c -> b.setPromoDescription(c.me, c.int("promoID"), c.string("userDescription")) }
        route("POST", "$api/promoCode/redeemPromoCode") { c -> b.redeemPromoCode(c.me, c.string("code")) }
        route("POST", "/paymentMethod/csob/create/finish") { c -> b.finishCardRegistration(c.me, c.string("payID")) }
        // Answers with a link to a gateway page that this server serves itself, where the
        // operator's server hands out the card gateway's own address.
        route("POST", "/paymentMethod/csob/create") { c -> "http://localhost:$port/paymentMethod/csob/gateway/" + b.startCardRegistration(c.me, c.query["returnUrl"] ?: "") }
        route("GET", "/paymentMethod/csob/gateway/([\\w-]+)", auth = false) { c -> Page(b.gatewayPage(c.groups[0])) }
        route("POST", "/paymentMethod/csob/gateway/([\\w-]+)/pay", auth = false) { c -> Redirect(b.gatewayPay(c.groups[0])) }
        route("POST", "$api/location/getLocationsAvailability", auth = false) { b.locationStates() }
        route("POST", "$api/location/getLocation", auth = false) { c -> b.location(c.int("locationID")) }
        route("POST", "$api/location/getLocationByPhysicalReference", auth = false) { c -> b.locationByPhysicalReference(c.string("physical_reference"), c.intOrNull("locationID")) }
        route("POST", "$api/location/getLocationByQRCode", auth = false) { c -> b.locationByQrCode(c.string("code")) }
        route("GET", "/vehicle/list") { c -> b.vehicles(c.me) }
        route("GET", "/vehicle/template/list", auth = false) { b.vehicleTemplates() }
        route("GET", "/vehicle/template/(\\d+)/image/data(/thumbnail)?", auth = false) { c -> Image(b.vehicleImage(c.groups[0].toLong(), c.query["color"], c.groups[1].isNotEmpty())) }
        route("GET", "/vehicle/(\\d+)") { c -> b.vehicle(c.me, c.groups[0].toLong()) }
        route("DELETE", "/vehicle/(\\d+)") { c -> b.deleteVehicle(c.me, c.groups[0].toLong()) }
        route("POST", "/vehicle/") { c -> b.saveVehicle(c.me, null, c.json) }
        route("PUT", "/vehicle/(\\d+)") { c -> b.saveVehicle(c.me, c.groups[0].toLong(), c.json) }
        route("GET", "/payment/authorization/values") { c -> b.authorizationValues(c.query["connectorID"]?.toInt() ?: 0) }
        route("GET", "$api/utils/getAvailableCountries", auth = false) { b.countries() }
        route("POST", "$api/feedback/reportProblem", auth = false) { c -> b.reportProblem(c.user, c.intOrNull("locationID"), c.string("subject"), c.string("description")) }
        route("GET", "/location/external/ordered/", auth = false) { c ->
            b.externalLocations(c.query["latitude"]?.toDouble() ?: 0.0, c.query["longitude"]?.toDouble() ?: 0.0, c.query["page"]?.toInt() ?: 0)
        }
        route("GET", "/location/external/(\\d+)", auth = false) { c -> b.externalLocation(c.groups[0].toInt()) }
        route("GET", "/images/station/(\\d+)\\.png", auth = false) { c -> Image(b.stationImage(c.groups[0].toInt(), c.query.containsKey("thumbnail"))) }
        route("GET", "/images/standard/(\\w+)\\.png", auth = false) { c -> Image(b.standardIcon(c.groups[0])) }
    }

    /** Replies other than JSON: an HTML page, a redirect, a PNG. */
    class Page(val html: String)
    class Redirect(val location: String)
    class Image(val png: ByteArray)

    fun start(): ApiServer {
        /**
         * Listens on localhost only, so only programs on this machine reach it, unlike the
         * operator's server on the network.
         */
        val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-server").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery ?: "")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val result: Any? = try {
            val route = routes.firstOrNull { it.method == exchange.requestMethod && it.path.matches(path) }
                ?: throw ApiError(404, "NO_SUCH_ENTITY", "No such endpoint: ${exchange.requestMethod} $path")
            val groups = route.path.matchEntire(path)!!.groupValues.drop(1)
            val call = Call(exchange, groups, query, body)
            val token = exchange.requestHeaders.getFirst(HEADER_TOKEN)
            synchronized(backend) {
                if (token != null) call.user = backend.userByToken(token) ?: throw ApiError(401, "INVALID_TOKEN", "The sign-in has expired")
                if (route.auth) call.me
                backend.settle()
                route.handler(call)
            }
        } catch (e: ApiError) {
            e
        } catch (e: RuntimeException) {
            ApiError(400, "BAD_REQUEST", e.toString())
        }
        reply(exchange, result)
    }

    private fun reply(exchange: HttpExchange, result: Any?) {
        var status = 200
        val bytes: ByteArray
        var type = "application/json; charset=utf-8"
        when (result) {
            is ApiError -> {
                status = result.status
                bytes = gson.toJson(mapOf("error" to "SERVER_API_ERROR_${result.code}", "message" to result.message,
                    "statusCode" to result.status, "timestamp" to backend.date(backend.now()))).toByteArray()
            }
            is Backend.Login -> {
                exchange.responseHeaders.add(HEADER_TOKEN, result.token)
                bytes = ByteArray(0)
            }
            is Boolean, is String -> {
                type = "text/plain; charset=utf-8"
                bytes = result.toString().toByteArray()
            }
            is Page -> {
                type = "text/html; charset=utf-8"
                bytes = result.html.toByteArray()
            }
            is Redirect -> {
                status = 302
                exchange.responseHeaders.add("Location", result.location)
                bytes = ByteArray(0)
            }
            is Image -> {
                type = "image/png"
                bytes = result.png
            }
            else -> bytes = gson.toJson(result).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    companion object {
        const val DEFAULT_PORT = 18080
        /** The app's development server (api_dev_url): the same state on a second port. */
        const val DEV_PORT = 18081
        const val HEADER_TOKEN = "x-auth-token"

        /** The server the tests and the start example share in this process. */
        val shared: ApiServer by lazy { ApiServer().start().also { ApiServer(DEV_PORT, it.backend).start() } }

        fun parseQuery(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: DEFAULT_PORT).start()
            ApiServer(DEV_PORT, server.backend).start()
            println("Stand-in API server on http://localhost:${server.port} and, for development, :$DEV_PORT (stop with Ctrl+C)")
            Thread.currentThread().join()
        }
    }
}

/** An error reply: its HTTP status and the code the app looks for in the error text. */
class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)
