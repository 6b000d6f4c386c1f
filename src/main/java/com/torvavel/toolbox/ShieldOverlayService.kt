/*
 * Runs as a foreground service that listens to the accelerometer and, on a hard shake, adds a
 * single button window over other apps that opens the home screen. onCreate posts the required
 * notification first and then registers the listener. onSensorChanged calls showOverlay only while
 * overlay is null, so a burst of shake readings adds just one window. The button's click and
 * onDestroy both go through removeOverlay, which clears overlay so a later shake can show the
 * button again.
 */
package com.torvavel.toolbox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.widget.Button
import kotlin.math.sqrt

/**
 * 摇一摇急救: runs in the foreground while the shield is on and, when the phone is shaken, shows a
 * 返回桌面 button over whatever app is in front.
 */
class ShieldOverlayService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var overlay: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel("shield", "安全护盾", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, "shield")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("安全护盾已启动")
            .setContentText("摇一摇手机即可返回桌面")
            .build()
        // The id passed to startForeground must not be zero; the notification uses the channel
        // created just above, which must exist before the notification is posted.
        startForeground(1, notification)

        sensorManager = getSystemService(SensorManager::class.java)
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The first three values are the x, y and z axes in m/s². At rest the magnitude is about
        // 9.81, below the threshold of 2.5 × 9.81 ≈ 24.5. A 3 g push along y gives about 29.4 and
        // shows the overlay.
        val (x, y, z) = event.values
        // A shake: acceleration well above gravity, which alone reads about 1 g.
        if (overlay == null && sqrt(x * x + y * y + z * z) > SensorManager.GRAVITY_EARTH * 2.5f) {
            showOverlay()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun showOverlay() {
        val button = Button(this)
        button.text = "返回桌面"
        button.setOnClickListener {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            removeOverlay()
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE keeps
        // key input with the app underneath, while the button still takes touches.
        getSystemService(WindowManager::class.java).addView(button, params)
        overlay = button
    }

    private fun removeOverlay() {
        // Does nothing when no window is shown, so onDestroy after the button has already been
        // clicked removes nothing.
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
    }

    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        removeOverlay()
        super.onDestroy()
    }
}
