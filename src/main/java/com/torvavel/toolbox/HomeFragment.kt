/*
 * Shows four plugin cards, each with an installed or not-installed label, and reacts to a card tap
 * by launching that plugin app or offering a download prompt. The plugins map links each card key
 * to a package name, and both refreshPluginStatus and checkAndShowDialog use it. Install state is
 * read from PackageManager on every call, so the labels are rebuilt in onViewCreated and again in
 * onResume.
 */
package com.torvavel.toolbox

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {

    /**
     * Every lookup into this map uses !!, so renaming or removing a key makes the matching lookup
     * throw NullPointerException.
     */
    private val plugins = mapOf(
        "computer" to "com.torvavel.toolbox.computer",
        "pet" to "com.torvavel.toolbox.pet",
        "ai" to "com.torvavel.toolbox.ai",
        "shield" to "com.torvavel.toolbox.shield"
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化插件状态
        refreshPluginStatus(view)

        // 设置卡片点击事件
        view.findViewById<View>(R.id.cardComputer).setOnClickListener {
            // The display name goes into the dialog and toast texts, and the package name decides
            // install state and launch target.
            checkAndShowDialog("手机变电脑", plugins["computer"]!!)
        }
        view.findViewById<View>(R.id.cardPet).setOnClickListener {
            checkAndShowDialog("桌面宠物", plugins["pet"]!!)
        }
        view.findViewById<View>(R.id.cardAi).setOnClickListener {
            checkAndShowDialog("AI Pro", plugins["ai"]!!)
        }
        view.findViewById<View>(R.id.cardShield).setOnClickListener {
            checkAndShowDialog("安全护盾（内测版）", plugins["shield"]!!)
        }
    }

    /**
     * view is null before onViewCreated or after the view is destroyed, so the refresh is skipped
     * then; this also catches installs made while the app was in the background.
     */
    override fun onResume() {
        super.onResume()
        // 刷新插件状态
        view?.let { refreshPluginStatus(it) }
    }

    /**
     * Each status TextView gets one of two fixed labels, at the cost of four package lookups per
     * call.
     */
    private fun refreshPluginStatus(view: View) {
        val tvComputerStatus = view.findViewById<TextView>(R.id.tvComputerStatus)
        tvComputerStatus.text = if (isPluginInstalled(plugins["computer"]!!)) "✅ 已安装" else "❌ 未安装"

        val tvPetStatus = view.findViewById<TextView>(R.id.tvPetStatus)
        tvPetStatus.text = if (isPluginInstalled(plugins["pet"]!!)) "✅ 已安装" else "❌ 未安装"

        val tvAiStatus = view.findViewById<TextView>(R.id.tvAiStatus)
        tvAiStatus.text = if (isPluginInstalled(plugins["ai"]!!)) "✅ 已安装" else "❌ 未安装"

        val tvShieldStatus = view.findViewById<TextView>(R.id.tvShieldStatus)
        tvShieldStatus.text = if (isPluginInstalled(plugins["shield"]!!)) "✅ 已安装" else "❌ 未安装"
    }

    /**
     * getPackageInfo with flags 0 throws for an unknown package, and requireContext throws when
     * the fragment is detached; both sit inside the try, so either case returns false.
     */
    private fun isPluginInstalled(packageName: String): Boolean {
        return try {
            requireContext().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity, which
     * leads to the cannot-open toast. The cancel button has a null listener, so it only dismisses
     * the dialog.
     */
    private fun checkAndShowDialog(pluginName: String, packageName: String) {
        if (isPluginInstalled(packageName)) {
            // 已安装，直接启动
            val intent = requireContext().packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                startActivity(intent)
            } else {
                Toast.makeText(context, "无法打开 $pluginName", Toast.LENGTH_SHORT).show()
            }
        } else {
            // 未安装，显示下载提示
            AlertDialog.Builder(requireContext())
                .setTitle("下载 $pluginName 插件")
                .setMessage("$pluginName 是独立插件，需要下载安装后才能使用。\n\n点击确定开始下载。")
                .setPositiveButton("下载") { _, _ ->
                    downloadPlugin(pluginName, packageName)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Shows one toast at once and posts a second to the main looper 1500 ms later; nothing else
     * runs.
     */
    private fun downloadPlugin(pluginName: String, packageName: String) {
        Toast.makeText(context, "正在下载 $pluginName 插件...", Toast.LENGTH_SHORT).show()
        
        // 模拟下载过程
        Handler(Looper.getMainLooper()).postDelayed({
            Toast.makeText(context, "下载完成，请安装", Toast.LENGTH_SHORT).show()
        }, 1500)
    }
}
