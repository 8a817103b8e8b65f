/*
 * Enters the foreground with notification id 7 and an ongoing low-importance notification, typed
 * as data sync from API 29 on, so downloads keep the process alive. The service binds nothing and
 * is not restarted after being killed.
 */
package com.md.iptv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Foreground service so downloads keep running while the screen is off. */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On O and later the "dl" channel must exist before a builder can post to it; older
        // versions use the channel-less constructor.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(
                NotificationChannel("dl", "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, "dl")
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val n = b.setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("MD's IPTV")
            .setContentText("Downloading...")
            .setOngoing(true)
            .build()
        // API level 29 is Q, the first release whose startForeground accepts a service type.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(7, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            startForeground(7, n)
        return START_NOT_STICKY
    }
}
