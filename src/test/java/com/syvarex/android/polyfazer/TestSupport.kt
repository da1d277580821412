package com.syvarex.android.polyfazer

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.syvarex.android.polyfazer.model.User
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer
import stubs.server.Backend

/** What the tests share: the stand-in API server in this process, the app, and waiting on both. */
object TestSupport {
    val server: ApiServer get() = ApiServer.shared
    val backend: Backend get() = server.backend
    val app: CustomApplication get() = RuntimeEnvironment.getApplication() as CustomApplication

    /** What Android does as the process starts and the tests' sandbox doesn't: the manifest's providers. */
    fun startProviders() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider::class.java)
    }

    /** Runs the main looper, where the app gets the server's answers, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting")
    }

    /** Signs in as the app does after a login: the token the server hands out, then the profile. */
    fun signIn(email: String = "driver@example.com", password: String = "secret123"): User {
        app.apiService.token = synchronized(backend) { backend.login(email, password).token }
        val user = com.google.gson.Gson().fromJson(synchronized(backend) {
            backend.profile(backend.userByToken(app.apiService.token!!)!!).toString()
        }, User::class.java)
        app.mainUser = user
        return user
    }

    /** The user allows the location, and the device knows where it is. */
    fun grantLocation(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
    }

    /**
     * Shared storage, mounted and writable. One folder for every test: the FileProvider keeps the
     * roots it first saw for as long as the process lives.
     */
    fun mountStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val storage = java.nio.file.Paths.get("target", "external-storage").toAbsolutePath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
    }

    fun startMap(): MainMapActivity = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun android.app.Activity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

    /** The next screen the activity started of the given kind; others it started meanwhile are skipped. */
    fun started(activity: android.app.Activity, kind: Class<*>): android.content.Intent? {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            if (intent.component?.className == kind.name) return intent
        }
    }

    fun mapOf(activity: MainMapActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }
}
