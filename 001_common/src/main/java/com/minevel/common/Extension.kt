/*
 * Provides a joinTo variant that can hand elements to a callback, plus reflection checks that
 * reduce a Type to its raw class or test it for primitive or String.
 */
package com.minevel.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

fun <T> Iterable<T>.joinToStringBuilder(
    stringBuilder: StringBuilder,
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    callback: ((T) -> Unit)? = null
): StringBuilder {
    // With a callback, each element is handed to it and nothing is appended for the element itself.
    return joinTo(stringBuilder, separator, prefix, postfix, limit, truncated, {
        callback?.invoke(it)
        // Elements past limit never reach the callback, because joinTo stops iterating there and
        // appends truncated instead.
        callback?.let { "" } ?: it.toString()
    })
}

fun Type.asJavaClass(): Class<Any> {
    return when (this) {
        is Class<*> -> this
        is ParameterizedType -> this.rawType as? Class<*>
            ?: throw UnsupportedOperationException("Unknown type $this")
        else -> throw UnsupportedOperationException("Unknown type $this")
    } as Class<Any>
}

fun Type.isPrimitiveOrString(): Boolean {
    return if (this is Class<*>) {
        // javaPrimitiveType is non-null for wrappers such as Integer as well as for int, so both
        // count. A non-Class Type such as List<String> gives false.
        this.kotlin.javaPrimitiveType != null || this == String::class.java
    } else false
}
