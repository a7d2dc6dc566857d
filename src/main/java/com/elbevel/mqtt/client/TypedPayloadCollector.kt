package com.elbevel.mqtt.client

import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.Payload
import com.elbevel.mqtt.controlpacket.PublishMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each publish message to a pair of the message and its typed payload
 * from [MqttClient.typedPayloadOf]. Fails when the decoded payload is not a
 * [Payload].
 */
internal class TypedPayloadCollector(
    private val downstream: FlowCollector<Pair<PublishMessage, Payload>>,
    private val client: MqttClient,
    private val payloadCodec: Codec<*>,
) : FlowCollector<PublishMessage> {
    override suspend fun emit(value: PublishMessage) {
        // A null result and a non-Payload result both fail here with IllegalStateException, which
        // ends collection of this flow. The message lambda only runs on failure, so building it
        // costs nothing per normal message.
        val typed = checkNotNull(client.typedPayloadOf(value) as? Payload) {
            buildString {
                append("Expected typed ")
                append(payloadCodec::class.simpleName)
                append(" payload on ")
                append(value::class.simpleName)
                append(" for topic '")
                append(value.topic)
                append("', but the actually-decoded payload doesn't match. ")
                append("Check for overlapping wildcard subscriptions registering different codec result types.")
            }
        }
        // The original message is paired with its payload so downstream keeps topic and metadata.
        downstream.emit(value to typed)
    }
}
