// Stand-in for Firebase Cloud Messaging (no registration service here): this install's token, made once and kept
// for the life of the process (getInstance() has no context to keep it in).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val installToken = UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance() = instance
    }
}
