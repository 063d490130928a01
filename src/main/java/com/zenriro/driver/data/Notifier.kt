package com.zenriro.driver.data

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Sistem bildirimleri: tek kanal, her bildirim yeni bir kimlikle. */
object Notifier {
    private const val CHANNEL = "driver.events"
    private var nextId = 1

    fun ensureChannel(ctx: Context) {
        val ch = NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName("Driver")
            .build()
        NotificationManagerCompat.from(ctx).createNotificationChannel(ch)
    }

    fun show(ctx: Context, title: String, body: String) {
        val nm = NotificationManagerCompat.from(ctx)
        // İzin verilmemişse (POST_NOTIFICATIONS) sessizce geçilir.
        if (!nm.areNotificationsEnabled()) return
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(nextId++, n) }
    }
}
