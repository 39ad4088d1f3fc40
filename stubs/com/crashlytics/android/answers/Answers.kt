// Stand-in for the Answers analytics service, which is not rebuilt: events are only logged.
package com.crashlytics.android.answers

import tiny.lib.kotlin.android.logDebug

class Answers {
    companion object {
        private val instance = Answers()

        fun getInstance() = instance
    }

    fun logCustom(event: CustomEvent) = logDebug("${event.name} ${event.attributes}", null)
}

class CustomEvent(val name: String) {
    val attributes = mutableMapOf<String, String>()

    fun putCustomAttribute(key: String, value: String): CustomEvent {
        attributes[key] = value
        return this
    }
}
