/*
 * Configures and holds a Retrofit instance backed by an OkHttp client, with fluent setters that
 * each return the same manager so calls can be chained. Setters only record values in fields, and
 * nothing reaches OkHttp or Retrofit until build() reads them, so build() must run after every
 * setter and before create(). get() hands out one shared, lazily created manager, while
 * newInstance() returns a separate manager with its own settings and Retrofit.
 */
package cn.solnero.base.ui.http

import android.text.TextUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * 网络请求管理类，使用单例模式
 */
class RetrofitManager private constructor() {

    companion object {
        private var retrofitManager: RetrofitManager? = null
        /**
         * Creates the shared manager on first access and returns that same object afterwards.
         */
        private val retrofitManagerInstance: RetrofitManager
            get() {
                if (retrofitManager==null) retrofitManager = RetrofitManager()
                return retrofitManager!!
            }
        fun get(): RetrofitManager {
            return retrofitManagerInstance
        }
        fun newInstance(): RetrofitManager {
            return RetrofitManager()
        }
    }
    private var baseUrl: String? = null
    private var testUrl: String? = null
    /**
     * Assigned only by a successful build(), and null until then, which makes create() throw.
     */
    private var mRetrofit: Retrofit? = null
    /**
     * All three timeouts are in seconds, since build() passes TimeUnit.SECONDS, and each defaults
     * to 30.
     */
    private var readTimeOut: Long = 30
    private var writeTimeOut: Long = 30
    private var connectedTimeout: Long = 30
    private var retryOnConnectFailure = false
    /**
     * Defaults to true, so unless setDebug(false) is called, build() logs full bodies and prefers
     * testUrl.
     */
    private var debug = true
    /**
     * Interceptors accumulate across calls and are added in insertion order after the logging
     * interceptor, and a repeated build() adds all of them again to the new client.
     */
    private val interceptors: MutableList<Interceptor> = ArrayList()
    fun getBaseUrl(): String? {
        return baseUrl
    }

    fun setBaseUrl(baseUrl: String): RetrofitManager {
        this.baseUrl = baseUrl
        return this
    }

    fun setTestUrl(testUrl: String): RetrofitManager {
        this.testUrl = testUrl
        return this
    }

    fun setDebug(debug: Boolean): RetrofitManager {
        this.debug = debug
        return this
    }

    fun getReadTimeOut(): Long {
        return readTimeOut
    }

    fun setReadTimeOut(readTimeOut: Long): RetrofitManager {
        this.readTimeOut = readTimeOut
        return this
    }

    fun getWriteTimeOut(): Long {
        return writeTimeOut
    }

    fun setWriteTimeOut(writeTimeOut: Long): RetrofitManager {
        this.writeTimeOut = writeTimeOut
        return this
    }

    fun getConnectedTimeout(): Long {
        return connectedTimeout
    }

    fun setConnectedTimeout(connectedTimeout: Long): RetrofitManager {
        this.connectedTimeout = connectedTimeout
        return this
    }

    fun isRetryOnConnectFailure(): Boolean {
        return retryOnConnectFailure
    }

    fun setRetryOnConnectFailure(retryOnConnectFailure: Boolean): RetrofitManager {
        this.retryOnConnectFailure = retryOnConnectFailure
        return this
    }

    fun addInterceptor(interceptor: Interceptor): RetrofitManager {
        interceptors.add(interceptor)
        return this
    }

    fun build(): RetrofitManager {
        val builder = OkHttpClient.Builder()
        var url: String?
        if (debug) {
            // A null or empty testUrl falls back to baseUrl, and any non-empty testUrl takes
            // priority in debug mode.
            url = if (!TextUtils.isEmpty(testUrl)) testUrl else baseUrl
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            // BODY level logs the headers and bodies of each request and response.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(httpLoggingInterceptor)
        } else {
            url = baseUrl
        }
        if (interceptors.size > 0) {
            for (interceptor in interceptors) {
                builder.addInterceptor(interceptor)
            }
        }
        builder.connectTimeout(connectedTimeout, TimeUnit.SECONDS)
        builder.readTimeout(readTimeOut, TimeUnit.SECONDS)
        builder.writeTimeout(writeTimeOut, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(retryOnConnectFailure)
        val client = builder.build()
        val r = Retrofit.Builder()
        // If the chosen mode has no URL, build() stops here with a NullPointerException before
        // assigning mRetrofit, so any earlier Retrofit stays in place.
        if (url == null) throw NullPointerException()
        // The scalars converter is registered before Gson, so Retrofit tries it first for String
        // and primitive bodies and uses Gson for the rest. The RxJava2 adapter lets service
        // methods return RxJava 2 types.
        mRetrofit = r.baseUrl(url).addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        return this
    }

    fun <T> create(tClass: Class<T>): T {
        // Throws NullPointerException until build() has completed successfully.
        return if (mRetrofit != null) mRetrofit!!.create(tClass) else throw NullPointerException()
    }

}
