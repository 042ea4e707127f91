/*
 * Keeps a started service in the foreground: each start command registers a low-importance
 * notification channel and posts an ongoing notification through it under a fixed id, and binding
 * is refused.
 */
package com.eldavo.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

class MonitorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel("monitor", "网络监测", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
        val notif = NotificationCompat.Builder(this, "monitor")
            .setContentTitle("EldaVo")
            .setContentText("网络监测中")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .build()
        startForeground(1, notif)
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY
    }
}
