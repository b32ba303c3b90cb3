/*
 * Keeps the app's user and registration state in one process-wide object, mirrored to the private
 * preferences file named after the package. init loads every stored key into its field, falling
 * back to the field's current value, and commit writes every field back, so init must run before
 * the fields are trusted.
 */
package com.mivirio.mystampbox.util

import android.content.Context
import android.content.SharedPreferences

object Me {
    /**
     * Keys in the preferences file; NotificationDialog writes key_isPush and key_groupId directly,
     * so renaming one affects both.
     */
    const val key_uuid = "uuid"
    const val key_userId = "userId"
    const val key_tokenId = "tokenId"
    const val key_appVersionCode = "appVersionCode"
    const val key_appVersionName = "appVersionName"
    const val key_isReg = "isReg"
    const val key_isPending = "isPending"
    const val key_isPush = "isPush"
    const val key_groupId = "groupId"

    var uuId = ""
    var tokenId = ""
    var userId = ""
    var appVersionName = ""
    var appVersionCode = 0
    var isPush = false
    var isReg = false
    var isPending = ""
    /**
     * -1 means no notification group topic is joined.
     */
    var groupId = -1

    fun init(context: Context) {
        val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        uuId        = preferences.getString(key_uuid, uuId)!!
        tokenId     = preferences.getString(key_tokenId, tokenId)!!
        userId      = preferences.getString(key_userId, userId)!!
        appVersionCode = preferences.getInt(key_appVersionCode, appVersionCode)
        appVersionName = preferences.getString(key_appVersionName, appVersionName)!!
        isReg       = preferences.getBoolean(key_isReg, false)
        isPending   = preferences.getString(key_isPending, isPending)!!
        isPush      = preferences.getBoolean(key_isPush, isPush)
        groupId     = preferences.getInt(key_groupId, groupId)
    }

    fun commit(context: Context) {
        val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val edit = preferences.edit()

        edit.putString(key_uuid, uuId)
        edit.putString(key_userId, userId)
        edit.putString(key_tokenId, tokenId)
        edit.putInt(key_appVersionCode, appVersionCode)
        edit.putString(key_appVersionName, appVersionName)
        edit.putBoolean(key_isReg, isReg)
        edit.putString(key_isPending, isPending)
        edit.putBoolean(key_isPush, isPush)
        edit.putInt(key_groupId, groupId)

        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply()
    }

    /**
     * Not handled by init or commit, so it starts empty in every new process.
     */
    var browserUrl:String? = ""
}
