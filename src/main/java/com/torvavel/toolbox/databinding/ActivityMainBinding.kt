package com.torvavel.toolbox.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.torvavel.toolbox.R

/** Written by hand in place of the view binding that the Android Gradle plugin generates for activity_main. */
class ActivityMainBinding private constructor(val root: View) {
    val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)
    val navHome: TextView = root.findViewById(R.id.navHome)
    val navPlugins: TextView = root.findViewById(R.id.navPlugins)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
