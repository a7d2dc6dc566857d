/*
 * Keeps one value per MQTT topic filter in a tree with one node per filter level, and finds every
 * value whose filter matches a concrete topic. It does this by walking the literal, + and #
 * children side by side. insert and remove return the value they replaced, and remove leaves
 * emptied nodes in place.
 */
package com.elbevel.mqtt.client

import com.elbevel.mqtt.controlpacket.TopicFilter
import java.util.concurrent.ConcurrentHashMap

/** Values stored by topic filter, one filter level to a node. */
internal class TopicTrie<T> {
    private class Node<T> {
        // Subscriptions change while the connection matches topics.
        val children = ConcurrentHashMap<String, Node<T>>()
        var value: T? = null

        fun isEmpty(): Boolean = value == null && children.values.all { it.isEmpty() }
    }

    private val root = Node<T>()

    fun insert(filter: TopicFilter, value: T): T? {
        var node = root
        for (level in filter.value.split('/')) node = node.children.getOrPut(level) { Node() }
        return node.value.also { node.value = value }
    }

    fun remove(filter: TopicFilter): T? {
        var node = root
        for (level in filter.value.split('/')) node = node.children[level] ?: return null
        return node.value.also { node.value = null }
    }

    fun matchAll(topic: String): List<T> = mutableListOf<T>().also { match(root, topic.split('/'), 0, it) }

    private fun match(node: Node<T>, levels: List<String>, i: Int, out: MutableList<T>) {
        // `#` matches its parent level too, so it is taken before the end check.
        node.children["#"]?.value?.let(out::add)
        if (i == levels.size) {
            node.value?.let(out::add)
            return
        }
        // Example: for s/k/t, node s first yields its # value, then the walk descends into both k
        // and +, so s/k/t, s/+/t and s/# match; s/+ does not, because its node is reached with a
        // level left.
        for (level in listOf(levels[i], "+")) node.children[level]?.let { match(it, levels, i + 1, out) }
    }

    fun hasMatch(topic: String) = matchAll(topic).isNotEmpty()

    fun isEmpty() = root.isEmpty()

    fun clear() = root.children.clear()
}
