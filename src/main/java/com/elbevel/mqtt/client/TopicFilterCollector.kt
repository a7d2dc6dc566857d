package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.PublishMessage
import com.elbevel.mqtt.controlpacket.TopicFilter
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that checks if a message's topic matches a TopicFilter
 * before forwarding it downstream. Used by observe() to create
 * topic-specific flows.
 */
internal class TopicFilterCollector(
    private val downstream: FlowCollector<PublishMessage>,
    private val filter: TopicFilter,
) : FlowCollector<PublishMessage> {
    override suspend fun emit(value: PublishMessage) {
        // Non-matching messages are dropped silently; nothing is thrown or reported upstream.
        if (filter.matches(value.topic)) {
            downstream.emit(value)
        }
    }
}
