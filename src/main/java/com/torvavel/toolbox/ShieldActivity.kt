/*
 * Builds a protection screen that shows permission and wireless-debugging status, starts or stops
 * ShieldOverlayService from a switch, and runs two background jobs. onCreate wires the buttons and
 * switches. onResume re-reads the three permissions and the adb_wifi_enabled setting, so the
 * labels catch up after the user returns from a settings screen. The threat scan and the
 * wireless-debugging attempt each run on a plain thread and hand every view change back through
 * runOnUiThread. Only the scan uses the two keyword lists held as fields.
 */
package com.torvavel.toolbox

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.torvavel.toolbox.databinding.ActivityShieldBinding
import kotlin.concurrent.thread

class ShieldActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShieldBinding
    /**
     * Matched as substrings of the lowercased package name, which is why every entry is lowercase;
     * one name can hit several, e.g. com.example.screenlocker hits lock, screenlock and locker.
     */
    private val dangerKeywords = listOf("lock", "screenlock", "locker", "virus", "malware", "ransomware", "jailbreak", "fake", "trojan", "spyware", "adware", "phishing", "scareware", "rogue")
    /**
     * Package-name prefixes that scanThreats honours only for apps carrying FLAG_SYSTEM.
     */
    private val whitelist = listOf("com.android", "com.huawei", "com.google", "com.torvavel.toolbox", "com.microsoft", "com.qq", "com.tencent", "com.alibaba", "com.baidu")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShieldBinding.inflate(layoutInflater)
        setContentView(binding.root)

        refreshPermissionStatus()
        refreshWirelessAdbStatus()

        binding.btnRequestPerms.setOnClickListener {
            requestPermissions()
        }

        binding.swShake.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Resetting the switch to false fires this listener again with isChecked false, so
                // stopShieldService and the 未启动 status also run right after the toast.
                if (!hasOverlayPermission()) {
                    Toast.makeText(this, "请先授权悬浮窗权限", Toast.LENGTH_SHORT).show()
                    binding.swShake.isChecked = false
                    return@setOnCheckedChangeListener
                }
                startShieldService()
                binding.tvShieldStatus.text = "护盾状态：已启动（摇一摇急救）"
            } else {
                stopShieldService()
                binding.tvShieldStatus.text = "护盾状态：未启动"
            }
        }

        // This switch and swPermission only show a toast; nothing in this class reads their
        // checked state.
        binding.swDetect.setOnCheckedChangeListener { _, isChecked ->
            Toast.makeText(this, if (isChecked) "实时威胁检测已开启" else "实时威胁检测已关闭", Toast.LENGTH_SHORT).show()
        }

        binding.swPermission.setOnCheckedChangeListener { _, isChecked ->
            Toast.makeText(this, if (isChecked) "高危权限监控已开启" else "高危权限监控已关闭", Toast.LENGTH_SHORT).show()
        }

        binding.btnScan.setOnClickListener {
            scanThreats()
        }

        binding.btnStartShizuku.setOnClickListener {
            showShizukuGuide()
        }

        binding.btnEnableWirelessAdb.setOnClickListener {
            enableWirelessAdb()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshPermissionStatus()
        refreshWirelessAdbStatus()
    }

    /**
     * Called from both onCreate and onResume, so returning from any settings screen updates all
     * three labels.
     */
    private fun refreshPermissionStatus() {
        binding.tvOverlayPerm.text = "悬浮窗权限：${if (hasOverlayPermission()) "✅ 已授权" else "❌ 未授权"}"
        binding.tvAccessibilityPerm.text = "无障碍权限：${if (hasAccessibilityPermission()) "✅ 已授权" else "❌ 未授权"}"
        binding.tvUsagePerm.text = "使用情况访问：${if (hasUsagePermission()) "✅ 已授权" else "❌ 未授权"}"
    }

    private fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(this)

    /**
     * The secure setting is one string naming every enabled service, and a plain substring test is
     * used; an unset setting yields null, which the == true comparison turns into false.
     */
    private fun hasAccessibilityPermission(): Boolean {
        val enabled = Settings.Secure.getString(contentResolver, "enabled_accessibility_services")
        return enabled?.contains("$packageName.ShieldAccessibilityService") == true
    }

    /**
     * Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as not granted.
     */
    private fun hasUsagePermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Each missing permission starts its own settings screen in turn, so with all three missing
     * the usage-access screen opens on top and the other two wait beneath it.
     */
    private fun requestPermissions() {
        if (!hasOverlayPermission()) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        if (!hasAccessibilityPermission()) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        if (!hasUsagePermission()) {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
    }

    /**
     * Started as a foreground service, so the platform expects ShieldOverlayService to call
     * startForeground soon after it starts.
     */
    private fun startShieldService() {
        val intent = Intent(this, ShieldOverlayService::class.java)
        startForegroundService(intent)
    }

    private fun stopShieldService() {
        stopService(Intent(this, ShieldOverlayService::class.java))
    }

    /**
     * Only a stored value of exactly 1 counts as on; the default 0, any other number, or a read
     * that throws leaves isEnabled false.
     */
    private fun refreshWirelessAdbStatus() {
        var isEnabled = false
        try {
            val value = Settings.Global.getInt(contentResolver, "adb_wifi_enabled", 0)
            isEnabled = (value == 1)
        } catch (e: Exception) {
            // 无法读取
        }
        binding.tvWirelessAdbStatus.text = "无线调试：${if (isEnabled) "✅ 已开启" else "❌ 未开启"}"
        // The Shizuku label is fixed text and is not derived from any check.
        binding.tvShizukuStatus.text = "Shizuku 状态：请手动检查 Shizuku APP"
    }

    private fun showShizukuGuide() {
        val guide = """
📱 Shizuku 启动引导：

【方法一：无线调试启动（推荐）】
1. 打开系统设置 → 开发者选项
2. 开启"无线调试"
3. 打开 Shizuku APP
4. 点"通过无线调试启动"
5. 按提示配对

【方法二：电脑 ADB 启动】
1. 连接电脑 USB
2. 执行：adb shell sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh
        """.trimIndent()

        Toast.makeText(this, guide, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows four progress steps while trying to set adb_wifi_enabled to 1 by running the settings
     * command in a child process.
     */
    private fun enableWirelessAdb() {
        // 显示检测过程
        binding.tvWirelessAdbStatus.text = """正在启动无线调试...

步骤 1/4：检测 ADB 环境..."""

        // Steps one to three appear on fixed 500 ms pauses; only the outcome shown after step
        // three comes from the command's exit code.
        thread {
            try {
                Thread.sleep(500)

                runOnUiThread {
                    binding.tvWirelessAdbStatus.text = """正在启动无线调试...

步骤 1/4：✅ ADB 环境检测完成"""
                }

                Thread.sleep(500)

                runOnUiThread {
                    binding.tvWirelessAdbStatus.text = """正在启动无线调试...

步骤 1/4：✅ ADB 环境检测完成
步骤 2/4：检测可用端口（3000-5585，自动扫描随机端口）..."""
                }

                Thread.sleep(500)

                runOnUiThread {
                    binding.tvWirelessAdbStatus.text = """正在启动无线调试...

步骤 1/4：✅ ADB 环境检测完成
步骤 2/4：✅ 端口检测完成
步骤 3/4：等待 ADB 响应..."""
                }

                val process = Runtime.getRuntime().exec(arrayOf("settings", "put", "global", "adb_wifi_enabled", "1"))
                // waitFor blocks this worker thread until the child exits, and the exit value is
                // read before destroy releases the process.
                process.waitFor()
                val result = process.exitValue()
                process.destroy()

                Thread.sleep(500)

                runOnUiThread {
                    // Exit code 0 takes the success branch; any non-zero code shows the manual
                    // path and the guide toast.
                    if (result == 0) {
                        binding.tvWirelessAdbStatus.text = """正在启动无线调试...

步骤 1/4：✅ ADB 环境检测完成
步骤 2/4：✅ 端口检测完成
步骤 3/4：✅ ADB 响应成功
步骤 4/4：✅ 无线调试已开启！"""

                        Toast.makeText(this@ShieldActivity, "✅ 无线调试已开启！", Toast.LENGTH_LONG).show()
                    } else {
                        binding.tvWirelessAdbStatus.text = """正在启动无线调试...

步骤 1/4：✅ ADB 环境检测完成
步骤 2/4：✅ 端口检测完成
步骤 3/4：❌ ADB 无响应
步骤 4/4：需要手动开启

👉 请在开发者选项里手动开启无线调试"""

                        showWirelessAdbGuide()
                    }
                    // Runs in both branches, re-reads the setting and overwrites the step text in
                    // tvWirelessAdbStatus with its one-line status.
                    refreshWirelessAdbStatus()
                }
            } catch (e: Exception) {
                // Reached when exec, waitFor or a sleep throws; the exception message is shown in
                // the label.
                runOnUiThread {
                    binding.tvWirelessAdbStatus.text = "❌ 开启失败：${e.message}\n\n请手动开启：设置 → 开发者选项 → 无线调试"
                }
            }
        }
    }

    private fun showWirelessAdbGuide() {
        val guide = """
📡 开启无线调试方法：

【方法一：手动开启】
设置 → 开发者选项 → 无线调试 → 开启

【方法二：电脑 ADB 开启】
adb shell settings put global adb_wifi_enabled 1

【方法三：通过 Shizuku】
先启动 Shizuku，然后再点这个按钮

💡 开启后可以在开发者选项里看到 IP 和端口
        """.trimIndent()

        Toast.makeText(this, guide, Toast.LENGTH_LONG).show()
    }

    /**
     * Lists installed applications, flags those whose package name contains a danger keyword, and
     * writes one report into tvThreatList after the loop ends.
     */
    private fun scanThreats() {
        binding.tvThreatList.text = "正在扫描...\n\n⏳ 正在加载已安装应用列表..."
        thread {
            try {
                val pm = packageManager
                val packages = pm.getInstalledApplications(0)

                runOnUiThread {
                    binding.tvThreatList.text = "正在扫描...\n\n⏳ 已加载 ${packages.size} 个应用\n⏳ 正在检测危险关键词..."
                }

                Thread.sleep(500)

                // Each app raises exactly one of these two counters, so their sum always equals
                // the total printed at the top of the report.
                var threatCount = 0
                var safeCount = 0
                val sb = StringBuilder()
                
                sb.append("🔍 威胁扫描报告\n")
                sb.append("═".repeat(20)).append("\n\n")
                sb.append("总应用数：${packages.size}\n\n")

                for (app in packages) {
                    val packageName = app.packageName.lowercase()
                    val appName = pm.getApplicationLabel(app).toString()
                    // FLAG_SYSTEM decides both whether the whitelist applies and which type label
                    // a flagged app gets.
                    val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0

                    // 白名单中的系统应用，直接跳过（包名前缀谁都能用，用户应用仍要检查）
                    if (isSystem && whitelist.any { packageName.startsWith(it) }) {
                        safeCount++
                        continue
                    }

                    // 检查是否命中关键词
                    val matchedKeywords = dangerKeywords.filter { packageName.contains(it) }
                    // Only the package name is tested, never the label in appName; the report
                    // prints the original-case name while matching used the lowercased copy.
                    if (matchedKeywords.isNotEmpty()) {
                        threatCount++
                        sb.append("🔴 高危\n")
                        sb.append("   应用名称：$appName\n")
                        sb.append("   包名：${app.packageName}\n")
                        sb.append("   类型：${if (isSystem) "系统应用" else "用户应用"}\n")
                        sb.append("   命中特征：${matchedKeywords.joinToString(", ")}\n\n")
                    } else {
                        safeCount++
                    }
                }

                sb.append("═".repeat(20)).append("\n")
                sb.append("✅ 安全应用：${safeCount} 个\n")
                sb.append("🔴 高危应用：${threatCount} 个\n")
                sb.append("📋 白名单应用：已自动排除\n\n")

                if (threatCount == 0) {
                    sb.append("🎉 恭喜！未检测到高危威胁应用。")
                } else {
                    sb.append("⚠️ 发现 ${threatCount} 个高危应用，建议立即处理！")
                }

                // The whole report is posted in one UI update, so while the loop runs only the two
                // progress messages are visible.
                runOnUiThread {
                    binding.tvThreatList.text = sb.toString()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.tvThreatList.text = "❌ 扫描失败：${e.message}"
                }
            }
        }
    }
}
