/*
 * Hosts a two-page ViewPager2 that holds HomeFragment and PluginManagerFragment, switched either
 * by swiping or by the two bottom navigation labels. A tap only sets currentItem, and the
 * page-change callback then recolors both labels, so swipes and taps share one styling path.
 */
package com.torvavel.toolbox

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.torvavel.toolbox.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before any listener that reads it can fire.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 设置 ViewPager2 适配器
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            // With a count of 2, only positions 0 and 1 are requested; the else branch only
            // completes the when.
            override fun getItemCount() = 2
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> HomeFragment()
                    1 -> PluginManagerFragment()
                    else -> HomeFragment()
                }
            }
        }
        
        // 底部导航栏点击事件
        binding.navHome.setOnClickListener {
            binding.viewPager.currentItem = 0
        }
        
        binding.navPlugins.setOnClickListener {
            binding.viewPager.currentItem = 1
        }
        
        // 监听页面切换
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateNavStyle(position)
            }
        })
    }
    
    private fun updateNavStyle(position: Int) {
        val activeColor = Color.WHITE
        // Alpha 0x88 makes the label semi-transparent white; the literal is a Long, and toInt
        // keeps its ARGB bits as the negative Int that setTextColor takes.
        val inactiveColor = 0x88FFFFFF.toInt()
        binding.navHome.setTextColor(if (position == 0) activeColor else inactiveColor)
        binding.navPlugins.setTextColor(if (position == 1) activeColor else inactiveColor)
    }
}
