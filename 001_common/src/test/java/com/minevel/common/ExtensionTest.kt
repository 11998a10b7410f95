/*
 * Checks the joinToStringBuilder extension and the Type helpers asJavaClass and
 * isPrimitiveOrString.
 */
package com.minevel.common

import java.lang.reflect.ParameterizedType
import java.util.AbstractList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionTest {

    @Test
    fun joinToStringBuilderAppendsElementsOrHandsThemToTheCallback() {
        val sb = StringBuilder("x")
        // With limit 2, only 1 and 2 are written and "~" stands for the rest, all appended after
        // the existing "x".
        assertEquals("x[1; 2; ~]", listOf(1, 2, 3).joinToStringBuilder(sb, "; ", "[", "]", 2, "~").toString())
        val seen = mutableListOf<Int>()
        // When a callback is given it receives each element and the builder gets nothing for it.
        // Only the prefix, the default ", " separator and the postfix remain.
        assertEquals("<, >", listOf(1, 2).joinToStringBuilder(StringBuilder(), prefix = "<", postfix = ">") { seen += it }.toString())
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun typeHelpers() {
        // ArrayList's generic superclass is AbstractList<E>; asJavaClass maps it to its raw class.
        val parameterized = ArrayList::class.java.genericSuperclass as ParameterizedType
        assertEquals(String::class.java, String::class.java.asJavaClass())
        assertEquals(AbstractList::class.java, parameterized.asJavaClass())
        // The type variable E has no class to map to, so asJavaClass throws.
        assertThrows(UnsupportedOperationException::class.java) { parameterized.actualTypeArguments[0].asJavaClass() }

        assertTrue(Int::class.java.isPrimitiveOrString())
        // Boxed Integer counts as primitive as well as int.
        assertTrue(Int::class.javaObjectType.isPrimitiveOrString())
        assertTrue(String::class.java.isPrimitiveOrString())
        assertFalse(List::class.java.isPrimitiveOrString())
        assertFalse(parameterized.isPrimitiveOrString())
    }
}
