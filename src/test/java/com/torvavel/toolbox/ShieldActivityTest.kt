/*
 * Robolectric tests for ShieldActivity's permission lines, switches, scan and wireless debugging
 * button, plus ShieldOverlayService's shake handling. Permissions are faked through Robolectric's
 * settings, secure settings and app-ops shadows. Usage access is reset before every test, and a
 * pause/resume makes the screen read the permissions again after grantAll. Work the activity runs
 * off the main thread, namely the scan and the wireless debugging steps, is awaited with
 * waitUntil, which polls while draining the main looper.
 */
package com.torvavel.toolbox

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ShieldActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(ShieldActivity::class.java).setup()

    /** Robolectric allows every app op; a device leaves usage access at MODE_DEFAULT until the user grants it. */
    private fun setUsageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

    /**
     * Runs before every test, so each one starts without usage access even though Robolectric
     * allows app ops by default.
     */
    @Before
    fun noUsageAccess() = setUsageAccess(AppOpsManager.MODE_DEFAULT)

    private fun grantAll() {
        ShadowSettings.setCanDrawOverlays(true)
        // The secure setting holds enabled services as package/class entries. This one names
        // ShieldAccessibilityService, which the accessibility line checks for.
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            "com.torvavel.toolbox/com.torvavel.toolbox.ShieldAccessibilityService")
        setUsageAccess(AppOpsManager.MODE_ALLOWED)
    }

    private fun permissionLines(activity: ShieldActivity) =
        listOf(R.id.tvOverlayPerm, R.id.tvAccessibilityPerm, R.id.tvUsagePerm).map { activity.text(it) }

    /** Lets the activity's worker thread run, handing its UI posts to the main looper, until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Ten-second deadline. Each 50 ms sleep gives the worker thread time, then idle runs what
        // it posted, so the next check sees the updated UI.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
    }

    @Test
    fun startsWithPermissionAndWirelessDebuggingStatus() {
        val activity = start().get()
        println(activity.window.decorView.texts().joinToString("\n"))
        assertEquals(listOf("悬浮窗权限：❌ 未授权", "无障碍权限：❌ 未授权", "使用情况访问：❌ 未授权"), permissionLines(activity))
        assertEquals("无线调试：❌ 未开启", activity.text(R.id.tvWirelessAdbStatus))
        assertEquals("Shizuku 状态：请手动检查 Shizuku APP", activity.text(R.id.tvShizukuStatus))
    }

    @Test
    fun permissionLinesAndRequestsFollowWhatIsGranted() {
        val controller = start()
        val activity = controller.get()
        activity.findViewById<View>(R.id.btnRequestPerms).performClick()
        // Newest first, as the screens stack.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertEquals(listOf(Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            opened.map { it.action })
        // The overlay request targets this app through a package: data URI. It is last in the list
        // because it was started first.
        assertEquals("package:com.torvavel.toolbox", opened[2].dataString)

        grantAll()
        controller.pause().resume()
        assertEquals(listOf("悬浮窗权限：✅ 已授权", "无障碍权限：✅ 已授权", "使用情况访问：✅ 已授权"), permissionLines(activity))
        activity.findViewById<View>(R.id.btnRequestPerms).performClick()
        // With all three permissions granted, the button starts no settings screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shakeSwitchNeedsOverlayPermissionAndStartsAndStopsTheService() {
        val activity = start().get()
        val shake = activity.findViewById<Switch>(R.id.swShake)
        // Setting isChecked fires the change listener. Without overlay permission, that listener
        // shows a toast, turns the switch back off and starts no service.
        shake.isChecked = true
        assertEquals("请先授权悬浮窗权限", ShadowToast.getTextOfLatestToast())
        assertFalse(shake.isChecked)
        assertEquals("护盾状态：未启动", activity.text(R.id.tvShieldStatus))
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        shake.isChecked = true
        // Once the overlay is allowed, checking starts ShieldOverlayService and unchecking stops
        // it. The status line follows both.
        assertEquals(ShieldOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("护盾状态：已启动（摇一摇急救）", activity.text(R.id.tvShieldStatus))

        shake.isChecked = false
        assertEquals(ShieldOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("护盾状态：未启动", activity.text(R.id.tvShieldStatus))
    }

    @Test
    fun shakeShowsOneOverlayWhoseButtonGoesHome() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        // Robolectric's sensor manager has no accelerometer until one is added, so it is added
        // before create, where the service registers for it.
        val controller = Robolectric.buildService(ShieldOverlayService::class.java).create()
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Pushes g times gravity along y only, so the magnitude is g × 9.81. At 1.2 g that is
        // about 11.8, under the 2.5 g threshold of about 24.5, while 3 g gives about 29.4 and
        // crosses it.
        fun shake(g: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, g * SensorManager.GRAVITY_EARTH, 0f)).build())

        shake(1.2f)
        assertTrue(windows.views.isEmpty())
        // Two shakes in a row still leave one window, because the service ignores shakes while its
        // overlay is set.
        shake(3f)
        shake(3f)
        assertEquals(1, windows.views.size)

        val button = windows.views[0] as Button
        assertEquals("返回桌面", button.text.toString())
        button.performClick()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(windows.views.isEmpty())

        // A shake after the click adds the window again. destroy must remove it and unregister the
        // listener.
        shake(3f)
        controller.destroy()
        assertTrue(windows.views.isEmpty())
        assertFalse(sensors.hasListener(controller.get()))
    }

    @Test
    fun detectionSwitchesToastTheirState() {
        val activity = start().get()
        val detect = activity.findViewById<Switch>(R.id.swDetect)
        detect.isChecked = true
        assertEquals("实时威胁检测已开启", ShadowToast.getTextOfLatestToast())
        detect.isChecked = false
        assertEquals("实时威胁检测已关闭", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Switch>(R.id.swPermission).isChecked = true
        assertEquals("高危权限监控已开启", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanFlagsKeywordPackagesOutsideTheWhitelist() {
        val activity = start().get()
        val scan = activity.findViewById<View>(R.id.btnScan)
        // com.tencent.locker contains "locker" and carries FLAG_SYSTEM, yet this first report must
        // still show no threat.
        installPlugin("com.example.notes", launchable = false)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.locker"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.locker"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        scan.performClick()
        // The wait ends once the report text begins with 🔍, which this test treats as the finished
        // scan posted back from the worker.
        waitUntil { activity.text(R.id.tvThreatList).startsWith("🔍") }
        assertTrue(activity.text(R.id.tvThreatList).endsWith("🎉 恭喜！未检测到高危威胁应用。"))

        installPlugin("com.Evil.ScreenLocker", launchable = false)
        // The total is read after installing, so it counts the flagged app too. The safe count in
        // the report is therefore the total minus the one flagged app.
        val total = activity.packageManager.getInstalledApplications(0).size
        scan.performClick()
        waitUntil { activity.text(R.id.tvThreatList).startsWith("🔍") }
        val report = activity.text(R.id.tvThreatList)
        // The package has capital letters yet hits lock, screenlock and locker, so keywords are
        // matched without regard to case. The name line shows the package name because the fake
        // package has no label.
        assertTrue(report, report.contains("🔴 高危\n   应用名称：com.Evil.ScreenLocker\n   包名：com.Evil.ScreenLocker\n   类型：用户应用\n   命中特征：lock, screenlock, locker\n"))
        assertTrue(report, report.contains("总应用数：$total\n"))
        assertTrue(report, report.contains("✅ 安全应用：${total - 1} 个\n🔴 高危应用：1 个\n"))
        assertTrue(report, report.endsWith("⚠️ 发现 1 个高危应用，建议立即处理！"))
    }

    @Test
    fun shizukuButtonShowsTheGuide() {
        val activity = start().get()
        activity.findViewById<View>(R.id.btnStartShizuku).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("📱 Shizuku 启动引导："))
    }

    @Test
    fun wirelessDebuggingRunsTheSettingsCommandThenRereadsTheSetting() {
        val activity = start().get()
        activity.findViewById<View>(R.id.btnEnableWirelessAdb).performClick()
        // The first step text is on the status line as soon as the click returns, before the
        // worker has run.
        assertTrue(activity.text(R.id.tvWirelessAdbStatus).endsWith("步骤 1/4：检测 ADB 环境..."))
        waitUntil { ShadowToast.getTextOfLatestToast() == "✅ 无线调试已开启！" }
        // The status line is read from the setting again after the command, not from the toast.
        // The setting stays off in Robolectric, so the line still reads not enabled.
        assertEquals("无线调试：❌ 未开启", activity.text(R.id.tvWirelessAdbStatus))
    }
}
