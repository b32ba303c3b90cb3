/*
 * Last-in-first-out list of URL strings, backed by a mutable list whose end is the top.
 */
package com.mivirio.mystampbox.util

class URLStack {
    private val elements = mutableListOf<String>()

    private val isEmpty:Boolean
        get() = elements.isEmpty()

    fun size():Int {
        return elements.size
    }

    fun push(item:String):Boolean {
        return elements.add(item)
    }

    fun pop():String {
        val item = elements.lastOrNull()

        if (!isEmpty) {
            elements.removeAt(elements.count() - 1)
        }

        // On an empty stack item is null, so pop, like peek, returns the string "null" instead of
        // failing.
        return item.toString()
    }

    fun peek():String {
        return elements.lastOrNull().toString()
    }

    override fun toString():String {
        return elements.toString()
    }
}
