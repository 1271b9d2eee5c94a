/*
 * Robolectric tests of RetrofitManager and Sp, both carrying Clip as the payload. The network test
 * serves a canned JSON body from a MockWebServer and checks both the parsed result and the request
 * path. The Sp test writes one object and one list, then reads them back.
 */
package cn.solnero.base

import org.robolectric.RuntimeEnvironment
import cn.solnero.base.ui.http.RetrofitManager
import cn.solnero.base.utils.Sp
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

@RunWith(RobolectricTestRunner::class)
class BaseUtilsTest {

    /**
     * A data class, so assertEquals compares name and seconds.
     */
    data class Clip(val name: String, val seconds: Int)

    interface Api {
        @GET("clips")
        fun clips(@Query("page") page: Int): Call<List<Clip>>
    }

    @Test
    fun retrofitReachesTheTestUrlInDebug() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""[{"name":"a","seconds":3}]"""))
            server.start()
            // The base URL points to a port nothing answers on; the request still reaching the
            // mock server shows the test URL is used instead.
            val api = RetrofitManager.newInstance()
                .setBaseUrl("http://localhost:1/unused/")
                .setTestUrl(server.url("/v1/").toString())
                .build()
                .create(Api::class.java)

            assertEquals(listOf(Clip("a", 3)), api.clips(2).execute().body())
            // "clips" and the page query together give "/v1/clips?page=2".
            assertEquals("/v1/clips?page=2", server.takeRequest().path)
        }
    }

    @Test
    fun spStoresAndReadsBackAnObjectAndAList() {
        Sp.init(RuntimeEnvironment.getApplication(), "test")
        // A key that was never written reads back as null.
        assertNull(Sp.getObject("clip", Clip::class.java))

        Sp.putObject("clip", Clip("intro", 5))
        Sp.putArrayList("clips", arrayListOf(Clip("a", 1), Clip("b", 2)))

        assertEquals(Clip("intro", 5), Sp.getObject("clip", Clip::class.java))
        // The list is read back by element class, in the order it was written.
        assertEquals(listOf(Clip("a", 1), Clip("b", 2)), Sp.getArrayList("clips", Clip::class.java))
    }
}
