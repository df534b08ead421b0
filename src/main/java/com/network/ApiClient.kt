/*
 * Each createService call builds a new Retrofit instance with the current baseUrl. Converter
 * factories are asked in the order they were added, so String and Int request bodies go to the
 * plain-text factory and everything else to Gson.
 */
package com.network

import android.os.Handler
import android.os.Looper
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

class ApiClient {

    fun <T> createService(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(PlainTextPartFactory)
        .addConverterFactory(GsonConverterFactory.create())
        // Callbacks come on the main thread, as Retrofit delivers them on a device.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(service)

    // Int and String @Part values go as plain text, not as JSON (Gson would quote a string).
    private object PlainTextPartFactory : Converter.Factory() {
        override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>,
                                          methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? =
            if (type == String::class.java || type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType)
                Converter<Any, RequestBody> { RequestBody.create(MediaType.parse("text/plain"), it.toString()) }
            else null
    }

    companion object {
        /**
         * Read when each service is built, so a new value affects only services created
         * afterwards; Retrofit requires it to end with a slash.
         */
        var baseUrl: String = "http://127.0.0.1:8080/"
    }
}
