package com.altatix.codemap.datatree

import com.altatix.client.datatree.DataText
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class DataTreesTest {

    @Test
    fun `reads keys, values, lists and their lines into a tree`() {
        val tree = runBlocking { DataTrees.tree(DataText("name: app\nports:\n  - 80\n  - 443\n")) }
        val (name, ports) = tree.roots.single().children
        assertEquals(listOf("name", "string", "app", 1), listOf(name.key, name.type, name.value, name.line))
        assertEquals(listOf("ports", "array", 2), listOf(ports.key, ports.type, ports.line))
        assertEquals(listOf("80" to 3, "443" to 4), ports.children.map { it.value to it.line })
    }
}
