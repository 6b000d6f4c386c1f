/*
 * Robolectric tests for MainActivity's home cards and plugin manager page. Each test fakes plugins
 * by installing packages into the shadow package manager, then builds the activity and reads its
 * texts, toasts, dialogs and started intents. Between actions, the main looper is drained so that
 * posted UI work has run before anything is asserted. The top-level helpers are reused by
 * ShieldActivityTest in the same package.
 */
package com.torvavel.toolbox

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Installs [packageName] in Robolectric's package manager, with a launcher activity when [launchable]. */
fun installPlugin(packageName: String, launchable: Boolean = true) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply { this.packageName = packageName })
    // Without a launcher activity the package counts as installed but has no launch intent, which
    // is how the pet card reaches its cannot-open toast.
    if (launchable) {
        val activity = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/**
 * Runs the tasks already queued on the main looper, so work the activity posted lands before the
 * next assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Pops the next started intent and returns its explicit package, or else its component's package.
 * It returns null when nothing was started.
 */
fun Activity.nextStartedPackage() = shadowOf(this).nextStartedActivity?.let { it.`package` ?: it.component?.packageName }

/** Every text on the screen, for the start commands to print. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup drives create, start, postCreate, resume and visible. idle then runs whatever those
     * steps posted.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun Activity.showPage(navId: Int) {
        findViewById<View>(navId).performClick()
        idle()
    }

    private fun Activity.assertNavColors(homeColor: Int, pluginsColor: Int) {
        assertEquals(homeColor, findViewById<TextView>(R.id.navHome).currentTextColor)
        assertEquals(pluginsColor, findViewById<TextView>(R.id.navPlugins).currentTextColor)
    }

    /**
     * Ordered as computer, pet, AI, shield, so the expected status lists below line up by position
     * with the installed package names.
     */
    private val statusIds = listOf(R.id.tvComputerStatus, R.id.tvPetStatus, R.id.tvAiStatus, R.id.tvShieldStatus)

    @Test
    fun startsOnHomeWithEveryPluginMissing() {
        val activity = start().get()
        println(activity.window.decorView.texts().joinToString("\n"))
        statusIds.forEach { assertEquals("❌ 未安装", activity.text(it)) }
    }

    @Test
    fun bottomBarSwitchesPagesAndHighlightsTheOpenOne() {
        val activity = start().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // The open page's label gets the first color and the other label the dimmer one. Each
        // click on the bottom bar must swap them along with the pager page.
        activity.assertNavColors(0xFFFFFFFF.toInt(), 0x88FFFFFF.toInt())

        activity.showPage(R.id.navPlugins)
        assertEquals(1, pager.currentItem)
        // Four plugins give 8 children, and the row test reads rows at even indexes, so each row
        // is followed by one more child.
        assertEquals(8, activity.findViewById<LinearLayout>(R.id.pluginList).childCount)
        activity.assertNavColors(0x88FFFFFF.toInt(), 0xFFFFFFFF.toInt())

        activity.showPage(R.id.navHome)
        assertEquals(0, pager.currentItem)
        activity.assertNavColors(0xFFFFFFFF.toInt(), 0x88FFFFFF.toInt())
    }

    @Test
    fun homeStatusFollowsInstallsOnResume() {
        installPlugin("com.torvavel.toolbox.computer")
        installPlugin("com.torvavel.toolbox.ai")
        val controller = start()
        val activity = controller.get()
        assertEquals(listOf("✅ 已安装", "❌ 未安装", "✅ 已安装", "❌ 未安装"), statusIds.map { activity.text(it) })

        shadowOf(activity.packageManager).removePackage("com.torvavel.toolbox.computer")
        installPlugin("com.torvavel.toolbox.shield")
        // Pausing and resuming reruns onResume, which must read the install state again: computer
        // now shows missing and shield installed, while pet and AI keep their values.
        controller.pause().resume()
        assertEquals(listOf("❌ 未安装", "❌ 未安装", "✅ 已安装", "✅ 已安装"), statusIds.map { activity.text(it) })
    }

    @Test
    fun homeCardStartsOrOffersThePlugin() {
        installPlugin("com.torvavel.toolbox.computer")
        installPlugin("com.torvavel.toolbox.pet", launchable = false)
        val activity = start().get()

        activity.findViewById<View>(R.id.cardComputer).performClick()
        assertEquals("com.torvavel.toolbox.computer", activity.nextStartedPackage())

        activity.findViewById<View>(R.id.cardPet).performClick()
        // Pet is installed but has no launcher activity, so the card shows a toast naming the
        // plugin and starts nothing.
        assertEquals("无法打开 桌面宠物", ShadowToast.getTextOfLatestToast())
        assertNull(activity.nextStartedPackage())

        activity.findViewById<View>(R.id.cardAi).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("下载 AI Pro 插件", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("正在下载 AI Pro 插件...", ShadowToast.getTextOfLatestToast())
        // The second toast only appears once the looper clock has moved 1500 ms, so the finished
        // download is a delayed post rather than immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("下载完成，请安装", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.cardShield).performClick()
        val toasts = ShadowToast.shownToastCount()
        val cancel = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("下载 安全护盾（内测版） 插件", shadowOf(cancel).title)
        cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling must close the dialog and schedule nothing. After 2000 ms of looper time, the
        // toast count is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertFalse(cancel.isShowing)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun pluginManagerRowsStartOrDownloadAndAreRebuiltOnResume() {
        installPlugin("com.torvavel.toolbox.computer")
        val controller = start()
        val activity = controller.get()
        activity.showPage(R.id.navPlugins)
        val list = activity.findViewById<LinearLayout>(R.id.pluginList)
        // Rows sit at even indexes 0, 2, 4 and 6, in the same plugin order as the home cards.
        val rows = (0 until 4).map { list.getChildAt(it * 2) }
        assertEquals(listOf("💻", "🐱", "🤖", "🛡️"), rows.map { it.findViewById<TextView>(R.id.tvPluginIcon).text.toString() })
        assertEquals("AI Pro", rows[2].findViewById<TextView>(R.id.tvPluginName).text.toString())
        assertEquals(listOf("✅ 已安装", "❌ 未安装", "❌ 未安装", "❌ 未安装"),
            rows.map { it.findViewById<TextView>(R.id.tvPluginStatus).text.toString() })

        // The action button's label follows install state: 启动 starts the installed plugin, and 下载
        // only shows a downloading toast.
        val start = rows[0].findViewById<TextView>(R.id.btnPluginAction)
        assertEquals("启动", start.text.toString())
        start.performClick()
        assertEquals("com.torvavel.toolbox.computer", activity.nextStartedPackage())

        val download = rows[1].findViewById<TextView>(R.id.btnPluginAction)
        assertEquals("下载", download.text.toString())
        download.performClick()
        assertEquals("正在下载 桌面宠物...", ShadowToast.getTextOfLatestToast())

        // The count stays 8 after resume, so the list is cleared before its rows are built again
        // rather than appended to.
        controller.pause().resume()
        assertEquals(8, list.childCount)
    }
}
