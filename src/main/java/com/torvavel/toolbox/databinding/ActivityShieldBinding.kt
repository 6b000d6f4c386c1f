/*
 * Looks up each view of activity_shield once, when the binding is built, and keeps them as typed
 * fields. The private constructor makes inflate the only way to get one.
 */
package com.torvavel.toolbox.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.torvavel.toolbox.R

/** Written by hand in place of the view binding that the Android Gradle plugin generates for activity_shield. */
class ActivityShieldBinding private constructor(val root: View) {
    /**
     * Each lookup runs in the initializer, so a layout missing one of these ids fails here when
     * the binding is built, not at the field's first use.
     */
    val tvShieldStatus: TextView = root.findViewById(R.id.tvShieldStatus)
    val tvOverlayPerm: TextView = root.findViewById(R.id.tvOverlayPerm)
    val tvAccessibilityPerm: TextView = root.findViewById(R.id.tvAccessibilityPerm)
    val tvUsagePerm: TextView = root.findViewById(R.id.tvUsagePerm)
    val btnRequestPerms: Button = root.findViewById(R.id.btnRequestPerms)
    val swShake: Switch = root.findViewById(R.id.swShake)
    val swDetect: Switch = root.findViewById(R.id.swDetect)
    val swPermission: Switch = root.findViewById(R.id.swPermission)
    val btnScan: Button = root.findViewById(R.id.btnScan)
    val tvThreatList: TextView = root.findViewById(R.id.tvThreatList)
    val tvShizukuStatus: TextView = root.findViewById(R.id.tvShizukuStatus)
    val btnStartShizuku: Button = root.findViewById(R.id.btnStartShizuku)
    val tvWirelessAdbStatus: TextView = root.findViewById(R.id.tvWirelessAdbStatus)
    val btnEnableWirelessAdb: Button = root.findViewById(R.id.btnEnableWirelessAdb)

    companion object {
        // Inflates with no parent and without attaching, so the caller must pass root to
        // setContentView itself.
        fun inflate(inflater: LayoutInflater) = ActivityShieldBinding(inflater.inflate(R.layout.activity_shield, null, false))
    }
}
