package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.PublishMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that keeps only the PublishMessage values of an upstream flow.
 */
internal class PublishMessageFlow(
    private val upstream: Flow<Any?>,
) : Flow<PublishMessage> {
    override suspend fun collect(collector: FlowCollector<PublishMessage>) {
        // Each collection wraps its own collector around a fresh upstream collection.
        upstream.collect(PublishMessageCollector(collector))
    }
}
