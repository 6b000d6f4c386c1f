/*
 * Builds the plugin list page, with one row per entry in plugins showing an icon, a name, the
 * install state and an action button. refreshPluginList clears the LinearLayout and inflates every
 * row again, so running it in both onViewCreated and onResume creates no duplicate rows and shows
 * installs made outside the app. Each button's label and click handler are fixed when its row is
 * built, so a row changes only on the next refresh.
 */
package com.torvavel.toolbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

class PluginManagerFragment : Fragment() {

    /**
     * icon is an emoji string set as TextView text.
     */
    private data class PluginInfo(
        val name: String,
        val packageName: String,
        val icon: String
    )

    /**
     * List order is display order; the package names match those in HomeFragment's map.
     */
    private val plugins = listOf(
        PluginInfo("手机变电脑", "com.torvavel.toolbox.computer", "💻"),
        PluginInfo("桌面宠物", "com.torvavel.toolbox.pet", "🐱"),
        PluginInfo("AI Pro", "com.torvavel.toolbox.ai", "🤖"),
        PluginInfo("安全护盾（内测版）", "com.torvavel.toolbox.shield", "🛡️")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plugins, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshPluginList(view)
    }

    override fun onResume() {
        super.onResume()
        view?.let { refreshPluginList(it) }
    }

    /**
     * After each row comes a spacer 1 px wide and 12 px tall, so four plugins give eight children,
     * and a spacer also follows the last row.
     */
    private fun refreshPluginList(view: View) {
        val listLayout = view.findViewById<LinearLayout>(R.id.pluginList)

        // 清空现有列表
        listLayout.removeAllViews()

        for (plugin in plugins) {
            val isInstalled = isPluginInstalled(plugin.packageName)

            // 创建插件项视图
            val itemView = layoutInflater.inflate(R.layout.item_plugin, listLayout, false)

            val tvIcon = itemView.findViewById<TextView>(R.id.tvPluginIcon)
            tvIcon.text = plugin.icon

            val tvName = itemView.findViewById<TextView>(R.id.tvPluginName)
            tvName.text = plugin.name

            val tvStatus = itemView.findViewById<TextView>(R.id.tvPluginStatus)
            tvStatus.text = if (isInstalled) "✅ 已安装" else "❌ 未安装"

            val btnAction = itemView.findViewById<MaterialButton>(R.id.btnPluginAction)
            if (isInstalled) {
                btnAction.text = "启动"
                btnAction.setOnClickListener {
                    // The launch intent is fetched at click time; when it is null the tap does
                    // nothing.
                    val intent = requireContext().packageManager.getLaunchIntentForPackage(plugin.packageName)
                    if (intent != null) {
                        startActivity(intent)
                    }
                }
            } else {
                btnAction.text = "下载"
                btnAction.setOnClickListener {
                    // This button only shows a toast naming the plugin.
                    Toast.makeText(context, "正在下载 ${plugin.name}...", Toast.LENGTH_SHORT).show()
                }
            }

            listLayout.addView(itemView)

            // 添加间距
            val spacer = View(context)
            spacer.layoutParams = LinearLayout.LayoutParams(1, 12)
            listLayout.addView(spacer)
        }
    }

    /**
     * Any exception from requireContext or getPackageInfo reads as not installed.
     */
    private fun isPluginInstalled(packageName: String): Boolean {
        return try {
            requireContext().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }
}
