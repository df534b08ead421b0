/*
 * Declares the Retrofit GET that fetches a static page by its slug, which Retrofit URL-encodes
 * into the path; StaticPageFragment passes its page type as the slug.
 */
package com.network.api

import com.network.model.PageResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface StaticPageApi {
    @GET("static-pages/{vPageSlug}")
    fun getStaticPage(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Path("vPageSlug")type: String,
    ): Call<PageResponse>
}
