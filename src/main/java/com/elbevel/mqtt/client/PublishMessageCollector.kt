package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.PublishMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that forwards only PublishMessage values from an upstream stream.
 * Used by observe().
 */
internal class PublishMessageCollector(
    private val downstream: FlowCollector<PublishMessage>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Values of any other type, including null, are skipped instead of failing the stream.
        if (value is PublishMessage) {
            downstream.emit(value)
        }
    }
}
