/*
 * Shows a popup asking whether to receive push notifications and applies the answer. setIsPush
 * saves the choice to Me and the preferences file at once, then joins or leaves a Firebase
 * Messaging topic group_N, with N from 0 to 9. groupId and isNotif are stored only when that call
 * succeeds, and the dialog closes before the result arrives.
 */
package com.mivirio.mystampbox.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import com.mivirio.mystampbox.R
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.random.Random

class NotificationDialog(context: Context) : Dialog(context) {
    /**
     * Throws ClassCastException unless the dialog is built with an Activity context.
     */
    val activity = context as Activity

    // UI
    private lateinit var img_bg: ImageView
    private lateinit var btn_no: Button
    private lateinit var btn_yes: Button

    lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.notif_popup)

        // Binding UI
        img_bg = findViewById(R.id.img_bg)
        btn_no = findViewById(R.id.btn_no)
        btn_yes = findViewById(R.id.btn_yes)

        // Init shared preferences
        sharedPref = activity.applicationContext.getSharedPreferences(activity.application.packageName, Context.MODE_PRIVATE)

        // isNotif changes only after a topic call succeeds, so the image shows the last confirmed
        // state rather than Me.isPush.
        if (sharedPref.getBoolean("isNotif", false)) {
            img_bg.setImageResource(R.drawable.notif_on_popup)
        } else {
            img_bg.setImageResource(R.drawable.notif_off_popup)
        }

        btn_no.setOnClickListener {
            setIsPush(false)
        }

        btn_yes.setOnClickListener {
            setIsPush(true)
        }
    }

    fun setIsPush(isPush: Boolean) {
        Me.isPush = isPush
        sharedPref.edit().putBoolean(Me.key_isPush, isPush).apply()

        if (Me.isPush) {
            // With no token, the choice is saved but no topic is joined and isNotif is left as it
            // was.
            if (Me.tokenId.length > 0) {
                // Subscribe to a random notification group topic
                // Keeps the joined topic, else picks one of ten, group_0 to group_9.
                val groupId = if (Me.groupId != -1) Me.groupId else Random.nextInt(10)

                FirebaseMessaging.getInstance().subscribeToTopic("group_$groupId")
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            DebugLog.d("mivirio-log", "Subscribe notif group $groupId")
                            Me.groupId = groupId
                            sharedPref.edit().putInt(Me.key_groupId, groupId).apply()
                            sharedPref.edit().putBoolean("isNotif", true).apply()
                        }
                    }
            }
        } else {
            // With groupId -1 nothing is joined, so only isPush is saved.
            if (Me.groupId != -1) {
                // Remove from current topic
                FirebaseMessaging.getInstance().unsubscribeFromTopic("group_${Me.groupId}")
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            DebugLog.d("mivirio-log", "UnSubscribe notif group ${Me.groupId}")
                            // Reset in memory here; the next line stores the same -1 so Me.init
                            // rereads it.
                            Me.groupId = -1
                            sharedPref.edit().putInt(Me.key_groupId, -1).apply()
                            sharedPref.edit().putBoolean("isNotif", false).apply()
                        }
                    }
            }
        }

        // Runs before the listener fires; the listener still updates Me and the file after the
        // dialog is gone.
        this.dismiss()
    }
}
