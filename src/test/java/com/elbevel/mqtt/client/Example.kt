/*
 * Runs the client against a broker given by host and port. It subscribes to example/+ with a UTF-8
 * codec and publishes once at each QoS. For QoS 1 and 2 it waits until the state reaches
 * Acknowledged or Complete before printing it.
 */
package com.elbevel.mqtt.client

import com.elbevel.buffer.codec.Codec
import com.elbevel.mqtt.controlpacket.TopicFilter
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first

internal val Utf8 = Codec { it.decodeToString() }

/** Subscribes and publishes at each QoS on the broker at `[host [port]]`, printing what happens. */
fun main(args: Array<String>) = runBlocking {
    val client = MqttClient(args.getOrElse(0) { "localhost" }, args.getOrElse(1) { "1883" }.toInt())
    val connection = client.start(this)
    client.subscribe(TopicFilter("example/+"), 2, Utf8) { publish, text -> println("${publish.topic}: $text") }
    for (qos in 0..2) {
        val state = when (val result = client.publish("example/$qos", "hello at QoS $qos".toByteArray(), qos)) {
            is PublishResult.QoS0Sent -> result
            is PublishResult.QoS1 -> result.state.first { it is QoS1State.Acknowledged }
            is PublishResult.QoS2 -> result.state.first { it is QoS2State.Complete }
        }
        println("QoS $qos: $state")
    }
    // Leaves time for the subscription callback to print the echoed publishes before the
    // connection is cancelled.
    delay(500)
    connection.cancel()
}
