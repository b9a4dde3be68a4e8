/*
 * Hands every caller the same OkHttpClient, created on first use and then reused.
 */
package com.velvovik.adapters.promo

import okhttp3.OkHttpClient

/** Holds the one OkHttpClient that every download shares. */
object Network {
    private val client: OkHttpClient by lazy { OkHttpClient() }

    fun getInstance(): OkHttpClient = client
}
