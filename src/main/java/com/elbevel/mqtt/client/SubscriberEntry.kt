/*
 * Lets callbacks with different payload types share one Any-typed dispatch; P is erased, so the
 * cast checks nothing here.
 */
package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.PublishMessage

/** One subscriber's callback, handed each matching publish with its decoded payload. */
internal class SubscriberEntry<P : Any>(private val onMessage: suspend (PublishMessage, P) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    suspend fun dispatch(publish: PublishMessage, typedPayload: Any) = onMessage(publish, typedPayload as P)
}
