/*
 * Pins the font scale to 1.0 in a copy of the incoming context's configuration, so text sizes in
 * the wrapped context ignore the system font-size setting.
 */
package com.mivirio.mystampbox

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context): ContextWrapper {
            val config = Configuration(context.resources.configuration)
            config.fontScale = 1.0f
            val newContext = context.createConfigurationContext(config)
            return MyContextWrapper(newContext)
        }
    }
}
