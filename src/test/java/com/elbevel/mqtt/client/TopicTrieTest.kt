/*
 * Unit tests for the trie's wildcard matching and its replace and remove results, and for the
 * dispatcher handing an MQTT 5 publish only to a subscriber whose filter matches.
 */
package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.TopicFilter
import com.elbevel.mqtt5.controlpacket.ControlPacketV5
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class TopicTrieTest {
    @Test
    fun `trie matches plus and hash with its parent level`() {
        val trie = TopicTrie<String>()
        for (filter in listOf("s/k/t", "s/+/t", "s/#", "s/+", "o/#")) assertNull(trie.insert(TopicFilter(filter), filter))
        assertEquals(setOf("s/k/t", "s/+/t", "s/#"), trie.matchAll("s/k/t").toSet())
        // s/# matches its bare parent s; s/+ needs two levels and s/k/t three, so neither matches.
        assertEquals(listOf("s/#"), trie.matchAll("s"))
        assertEquals("o/#", trie.insert(TopicFilter("o/#"), "new"))
        // o is only an inner node on the way to o/#, holding no value, so removing it gives null.
        assertNull(trie.remove(TopicFilter("o")))
        assertEquals("new", trie.remove(TopicFilter("o/#")))
    }

    @Test
    fun `dispatcher hands v5 payloads to matching subscribers only`() = runBlocking {
        val dispatcher = PublishDispatcher()
        val received = mutableListOf<String>()
        dispatcher.subscribe(TopicFilter("s/+"), SubscriberEntry<String> { _, text -> received += text })
        assertFalse(dispatcher.dispatch(ControlPacketV5.Publish("o", "x")))
        assertTrue(dispatcher.dispatch(ControlPacketV5.Publish("s/k", "v5")))
        assertEquals(listOf("v5"), received)
    }
}
