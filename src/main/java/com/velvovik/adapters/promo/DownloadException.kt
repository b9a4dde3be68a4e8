/*
 * An Exception subclass that carries only a message and never a cause.
 */
package com.velvovik.adapters.promo

class DownloadException(message: String) : Exception(message)
