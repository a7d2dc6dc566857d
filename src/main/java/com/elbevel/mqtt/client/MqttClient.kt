/*
 * Front end over one ConnectivityManager. subscribe registers a filter in three places: the codec
 * trie that decodes payloads, the dispatcher that calls back, and the SUBSCRIBE sent to the
 * broker. unsubscribe undoes all three. Nothing connects until start launches the reconnect loop
 * in the given scope, and observe reads what the connection emits to incoming.
 */
package com.elbevel.mqtt.client

import com.elbevel.buffer.codec.*
import com.elbevel.mqtt.controlpacket.*
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/** MQTT 3.1.1 client of the broker at host:port, reconnecting after failures. */
class MqttClient(host: String, port: Int = 1883) {
    private val dispatcher = PublishDispatcher()
    private val codecs = TopicTrie<Codec<*>>()
    /**
     * With no collector, a SharedFlow emit drops the value; with slow collectors, the 64 extra
     * slots let the reader run ahead before emit suspends.
     */
    private val incoming = MutableSharedFlow<Any?>(extraBufferCapacity = 64)
    private val connectivityManager = ConnectivityManager(host, port, dispatcher, codecs, incoming)

    fun start(scope: CoroutineScope) = scope.launch { ReconnectLoop(connectivityManager).run() }

    fun <P : Any> subscribe(filter: TopicFilter, qos: Int, codec: Codec<P>, onMessage: suspend (PublishMessage, P) -> Unit) {
        codecs.insert(filter, codec)
        dispatcher.subscribe(filter, SubscriberEntry(onMessage))
        connectivityManager.subscribe(filter, qos)
    }

    fun unsubscribe(filter: TopicFilter) {
        codecs.remove(filter)
        dispatcher.unsubscribe(filter)
        connectivityManager.unsubscribe(filter)
    }

    /**
     * Also works before start: the packet waits in the queue until a connection writes it.
     */
    fun publish(topic: String, payload: ByteArray, qos: Int = 0) = connectivityManager.publish(topic, payload, qos)

    fun observe(filter: TopicFilter): Flow<PublishMessage> = TopicFilterFlow(PublishMessageFlow(incoming), filter)

    fun observe(filter: TopicFilter, payloadCodec: Codec<*>): Flow<Pair<PublishMessage, Payload>> =
        flow { observe(filter).collect(TypedPayloadCollector(this, this@MqttClient, payloadCodec)) }

    internal fun typedPayloadOf(publish: PublishMessage) = dispatcher.typedPayloadOf(publish)

    companion object {
        val reconnectBackoff = 1.seconds
    }
}
