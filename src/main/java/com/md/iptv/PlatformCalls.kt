/*
 * Thin static forwarders to Android platform calls: system services, permission checks and
 * requests, notification and channel builders, picture-in-picture, display cutout mode and
 * starting a foreground service. Each takes its receiver or arguments explicitly, and @JvmStatic
 * lets Java call them as plain static methods.
 */
package com.md.iptv

import android.app.Notification
import android.app.NotificationChannel
import android.app.PictureInPictureParams
import android.content.Context
import android.view.WindowManager

object PlatformCalls {

    /**
     * The two overloads differ only in receiver type, and getSystemService(Class) can return null
     * when no matching service exists.
     */
    @JvmStatic
    fun systemService(receiver: CastService, serviceClass: Class<*>): Any? = receiver.getSystemService(serviceClass)

    @JvmStatic
    fun systemService(receiver: DownloadService, serviceClass: Class<*>): Any? = receiver.getSystemService(serviceClass)

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @JvmStatic
    fun checkPermission(receiver: MainActivity, permission: String): Int = receiver.checkSelfPermission(permission)

    @JvmStatic
    fun notificationBuilder(context: Context, channelId: String): Notification.Builder = Notification.Builder(context, channelId)

    /**
     * Does nothing; calling it has no effect.
     */
    @JvmStatic
    fun noOpAlt() {}

    @JvmStatic
    fun notificationChannel(channelId: String, channelName: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(channelId, channelName, importance)

    @JvmStatic
    fun pictureInPictureParamsBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()

    @JvmStatic
    fun noOp() {}

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult, carrying the same
     * requestCode.
     */
    @JvmStatic
    fun requestPermissions(receiver: MainActivity, permissions: Array<String>, requestCode: Int) { receiver.requestPermissions(permissions, requestCode) }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(receiver: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) { receiver.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode }

    /**
     * Returns false when the system does not put the activity into picture-in-picture.
     */
    @JvmStatic
    fun enterPictureInPictureMode(receiver: MainActivity, params: PictureInPictureParams): Boolean = receiver.enterPictureInPictureMode(params)

    /**
     * The platform throws if foregroundServiceType is not among the types declared for the service
     * in its manifest.
     */
    @JvmStatic
    fun startForeground(receiver: CastService, id: Int, notification: Notification, foregroundServiceType: Int) { receiver.startForeground(id, notification, foregroundServiceType) }

    @JvmStatic
    fun startForeground(receiver: DownloadService, id: Int, notification: Notification, foregroundServiceType: Int) { receiver.startForeground(id, notification, foregroundServiceType) }

}
