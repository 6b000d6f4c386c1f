package com.torvavel.toolbox

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * The service that ShieldActivity's accessibility permission line looks for among the enabled ones.
 * It only has to exist and be enabled; it handles no events.
 */
class ShieldAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
