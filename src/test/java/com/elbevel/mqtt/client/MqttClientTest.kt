/*
 * End-to-end tests that run a mosquitto process on a port found free by opening and closing a
 * ServerSocket. Each test connects the client inside runBlocking and records every observed topic
 * in arrived. connected limits a test body to 15 seconds and then cancels the client and the
 * observer. @AfterTest kills whichever broker process is current, and a test may replace it.
 */
package com.elbevel.mqtt.client

import com.elbevel.buffer.codec.*
import com.elbevel.mqtt.controlpacket.TopicFilter
import java.net.ServerSocket
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first

/** Against a mosquitto of its own on a free loopback port. */
class MqttClientTest {
    private val port = ServerSocket(0).use { it.localPort }
    private var broker = startBroker()
    private val client = MqttClient("localhost", port)
    private val arrived = Channel<String>(Channel.UNLIMITED)

    private data class Text(val text: String) : Payload

    private fun startBroker() = ProcessBuilder("mosquitto", "-p", "$port").start()

    @AfterTest
    fun stopBroker() = broker.destroy()

    private fun connected(observed: String = "#", test: suspend CoroutineScope.() -> Unit) = runBlocking {
        client.start(this)
        // Started undispatched, so the observer collects before the test publishes; incoming drops
        // values emitted while nothing collects.
        launch(start = CoroutineStart.UNDISPATCHED) { client.observe(TopicFilter(observed)).collect { arrived.send(it.topic) } }
        withTimeout(15_000) { this@runBlocking.test() }
        coroutineContext.cancelChildren()
    }

    private fun publish(topic: String, qos: Int = 0) = client.publish(topic, topic.toByteArray(), qos)

    private fun subscribe(filter: String, codec: Codec<*> = Utf8) = client.subscribe(TopicFilter(filter), 2, codec) { _, _ -> }

    @Test
    fun `connects once the broker is up`() = connected {
        // Killing the broker breaks the connection, so the QoS 1 publish can only be acknowledged
        // after the client connects to the restarted broker.
        broker.destroy()
        broker.waitFor()
        delay(300)
        broker = startBroker()
        (publish("t", 1) as PublishResult.QoS1).state.first { it is QoS1State.Acknowledged }
    }

    @Test
    fun `subscription gets decoded payloads until unsubscribed`() = connected {
        val received = Channel<String>(Channel.UNLIMITED)
        client.subscribe(TopicFilter("t/+"), 1, Utf8) { publish, text -> received.send("${publish.topic}: $text") }
        subscribe("u")
        publish("t/a", 1)
        assertEquals("t/a: t/a", received.receive())
        client.unsubscribe(TopicFilter("t/+"))
        // The first t/a is already in arrived; with t/+ gone the broker should not deliver this
        // one, so u is expected next.
        publish("t/a")
        publish("u")
        assertEquals(listOf("t/a", "u"), List(2) { arrived.receive() })
    }

    @Test
    fun `observe yields matching publishes, typed or failing on other payloads`() = connected("t/#") {
        subscribe("p")
        subscribe("t/+", Codec { Text(it.decodeToString()) })
        val typed = async(start = CoroutineStart.UNDISPATCHED) { client.observe(TopicFilter("t/#"), Utf8).first() }
        val plain = async(start = CoroutineStart.UNDISPATCHED) { runCatching { client.observe(TopicFilter("p"), Utf8).first() } }
        publish("p")
        publish("t/a")
        // arrived observes only t/#, so p never reaches it and t/a is the first arrival.
        assertEquals("t/a", arrived.receive())
        assertEquals(Text("t/a"), typed.await().second)
        // p was subscribed with Utf8, which yields a String, not a Payload, and observing p typed
        // is expected to fail.
        assertIs<IllegalStateException>(plain.await().exceptionOrNull())
    }

    @Test
    fun `publishes at each QoS reach the broker and end complete`() = connected {
        subscribe("#")
        assertEquals(PublishResult.QoS0Sent, publish("q/0"))
        val qos1 = publish("q/1", 1) as PublishResult.QoS1
        val qos2 = publish("q/2", 2) as PublishResult.QoS2
        // The single # subscription returns all three publishes, and the test expects them in
        // publish order.
        assertEquals(listOf("q/0", "q/1", "q/2"), List(3) { arrived.receive() })
        qos1.state.first { it is QoS1State.Acknowledged }
        qos2.state.first { it is QoS2State.Complete }
    }
}
