package com.lorvalio.scan.access.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.lorvalio.scan.access.utils.UserSession
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * The backend's Retrofit services. Every call carries the user's token, and goes to baseUrl as
 * it is when the call is made.
 */
object ApiClient {

    const val DEFAULT_BASE_URL = "https://api.service.example/"

    /** The backend's address: the one setting that points runs and tests at another server. */
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * Fields the beans do not declare are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The token is read for each request, so a new token applies without rebuilding the client.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("token", UserSession.getToken()).build())
        }
        .build()

    private var retrofit: Retrofit? = null

    @Synchronized
    private fun retrofit(): Retrofit {
        val current = retrofit
        // The Retrofit is reused while the address is unchanged. Retrofit requires baseUrl to end
        // with a slash.
        if (current != null && current.baseUrl().toString() == baseUrl) return current
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory(MediaType.get("application/json")))
            .build()
            .also { retrofit = it }
    }

    /** An implementation of service whose calls go through the Retrofit of the current baseUrl. */
    @Suppress("UNCHECKED_CAST")
    fun <T> service(service: Class<T>): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            try {
                // Each call gets a fresh service from the current Retrofit, so changing baseUrl
                // redirects later calls.
                method.invoke(retrofit().create(service), *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                // Callers see the call's own exception, not the reflection wrapper.
                throw e.targetException
            }
        } as T
}
