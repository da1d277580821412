/*
 * Tests of the network layer. One test covers how repository calls become Result values through
 * LiveDataRequest, including server error bodies and connection failures. The other covers how the
 * app's Gson reads the date and boolean forms the server sends.
 */
package com.syvarex.android.polyfazer.net

import com.syvarex.android.polyfazer.TestSupport
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.net.livedata.APIConfiguration
import com.syvarex.android.polyfazer.net.livedata.APIService
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NetTest {
    /**
     * Starts the request, polls until the LiveData no longer holds Loading, and returns that final
     * Success or Error.
     */
    private fun <T> run(request: io.reactivex.Observable<retrofit2.Response<T>>): Result<T> {
        val liveData = LiveDataRequest<T>(null)
        liveData.execute(request)
        waitUntil { liveData.data.value !is Result.Loading }
        return liveData.data.value!!
    }

    @Test
    fun answersBecomeSuccessOrErrorWithTheServersErrorBody() {
        // The property is read only so that its initialisation runs before the repository makes
        // requests.
        TestSupport.server
        val repository = TestSupport.app.liveDataRepository

        val found = run(repository.getLocation(LiveDataRepository.GetLocationParams(1))) as Result.Success
        assertEquals("Prague Central Garage", found.data.name)

        val missing = run(repository.getLocation(LiveDataRepository.GetLocationParams(99))) as Result.Error
        // The 404 body is parsed into the error object, and its status code matches the raw
        // response.
        assertTrue(missing.error.containsError("_NO_SUCH_ENTITY"))
        assertEquals(404, missing.error.statusCode)
        assertEquals(404, missing.response!!.code())

        // Nothing listens on port 1, so the call fails before any response. The Error has no
        // response and no parsed server error.
        val nobodyListening = APIService(TestSupport.app, APIConfiguration("http://localhost:1"), null).repository
        val failed = run(nobodyListening.getLocation(LiveDataRepository.GetLocationParams(1))) as Result.Error
        assertNull(failed.response)
        assertNull(failed.error.error)
    }

    @Test
    fun datesAndBooleansAreReadInTheFormsTheServerSends() {
        val gson = TestSupport.app.apiService.gson
        val session = gson.fromJson("""{"start_datetime": "2026-12-18 10:30:15", "end_datetime": 1797589815000}""", Session::class.java)
        // The text form and the epoch-millisecond form must give the same instant.
        assertEquals(1797589815000L, session.startDateTime!!.time)
        assertEquals(Date(1797589815000L), session.endDateTime)
        // A date with no time is read as midnight. 1797589815000 − 1797552000000 = 37815000 ms,
        // which is exactly the 10:30:15 dropped from the first example.
        assertEquals(1797552000000L, gson.fromJson("""{"start_datetime": "2026-12-18"}""", Session::class.java).startDateTime!!.time)

        // true, 1, "true" and "1" are each accepted as true. Each case is used as the failure
        // message.
        for (enabled in listOf("true", "1", "\"true\"", "\"1\"")) {
            assertTrue(enabled, gson.fromJson("""{"polyfazerEnabled": $enabled}""", Location::class.java).isPolyfazerEnabled)
        }
        assertEquals(false, gson.fromJson("""{"polyfazerEnabled": 0}""", Location::class.java).isPolyfazerEnabled)
        // The same boolean reading applies to a boxed Boolean at the top level, not only to
        // fields.
        assertEquals(true, gson.fromJson("\"1\"", Boolean::class.javaObjectType))
    }
}
