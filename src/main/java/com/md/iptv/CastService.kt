/*
 * Keeps casting alive with the screen off: every start command takes a high-performance Wi-Fi lock
 * and a partial CPU wake lock, then puts the service in the foreground with an ongoing
 * low-importance notification, typed as media playback from Q on. The two lock fields are shared
 * by holdLocks and onDestroy, and onDestroy releases whichever lock is still held.
 * START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package com.md.iptv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

/** Foreground service for casting while the phone screen is off: holds a CPU wake-lock
 *  + Wi-Fi lock so playback/network keep running. */
class CastService : Service() {

    private var wifiLock: WifiManager.WifiLock? = null
    private var cpuLock: PowerManager.WakeLock? = null

    private fun holdLocks() {
        try {
            // The isHeld check stops repeated start commands from creating extra locks, and
            // turning off reference counting means a single release frees each lock.
            if (wifiLock?.isHeld != true) {
                @Suppress("DEPRECATION")
                wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager)
                    ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mdiptv:cast")
                    ?.apply { setReferenceCounted(false); acquire() }
            }
            if (cpuLock?.isHeld != true) {
                cpuLock = (applicationContext.getSystemService(POWER_SERVICE) as? PowerManager)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mdiptv:cast")
                    ?.apply { setReferenceCounted(false); acquire() }
            }
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Exception) {}
        try { if (cpuLock?.isHeld == true) cpuLock?.release() } catch (_: Exception) {}
        // Clearing the fields lets a later start create fresh locks.
        wifiLock = null; cpuLock = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        holdLocks()
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(
                NotificationChannel("cast", "Casting", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notif = NotificationCompat.Builder(this, "cast")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Casting to TV")
            .setOngoing(true)
            .build()
        // The three-argument startForeground with a service type exists only from Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(77, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(77, notif)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
