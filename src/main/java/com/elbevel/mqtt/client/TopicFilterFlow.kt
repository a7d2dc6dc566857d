package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.PublishMessage
import com.elbevel.mqtt.controlpacket.TopicFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that filters messages from an upstream flow by topic filter.
 */
internal class TopicFilterFlow(
    private val upstream: Flow<PublishMessage>,
    private val filter: TopicFilter,
) : Flow<PublishMessage> {
    override suspend fun collect(collector: FlowCollector<PublishMessage>) {
        // Each collect call collects upstream again through its own TopicFilterCollector, so
        // collectors share no state.
        upstream.collect(TopicFilterCollector(collector, filter))
    }
}
