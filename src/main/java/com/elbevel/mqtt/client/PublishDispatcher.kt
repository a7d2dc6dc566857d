package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.PublishMessage
import com.elbevel.mqtt.controlpacket.TopicFilter
import com.elbevel.mqtt3.controlpacket.PublishMessageV4
import com.elbevel.mqtt5.controlpacket.ControlPacketV5

/**
 * Dispatches incoming publish messages through a [TopicTrie] to matching subscribers.
 */
internal class PublishDispatcher {
    private val trie = TopicTrie<SubscriberEntry<*>>()

    fun <P : Any> subscribe(
        filter: TopicFilter,
        entry: SubscriberEntry<P>,
    ): SubscriberEntry<*>? = trie.insert(filter, entry)

    fun unsubscribe(filter: TopicFilter): SubscriberEntry<*>? = trie.remove(filter)

    /**
     * Returns true if at least one subscriber matched.
     * Returns false if no subscriber matched or the publish carries no typed payload.
     */
    suspend fun dispatch(publish: PublishMessage): Boolean {
        // Matching runs before payload extraction, so a publish with no subscribers returns false
        // without reading its payload.
        val entries = trie.matchAll(publish.topic)
        if (entries.isEmpty()) return false
        // A matched publish that is neither v4 nor v5 reaches nobody and returns false, the same
        // as no match.
        val typedPayload = typedPayloadOf(publish) ?: return false
        for (entry in entries) {
            // Each dispatch suspends in turn, so subscribers get the same payload one after
            // another, not concurrently.
            entry.dispatch(publish, typedPayload)
        }
        return true
    }

    /** Does any subscriber's filter match `publish.topic`? No payload delivery. */
    fun hasMatch(publish: PublishMessage): Boolean = trie.hasMatch(publish.topic)

    fun isEmpty(): Boolean = trie.isEmpty()

    fun clear() {
        trie.clear()
    }

    /**
     * Extracts the payload of a v4 or v5 PublishMessage; null for any other message type.
     */
    fun typedPayloadOf(publish: PublishMessage): Any? =
        when (publish) {
            is PublishMessageV4 -> publish.payload
            is ControlPacketV5.Publish -> publish.payload
            else -> null
        }
}
