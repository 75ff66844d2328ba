/*
 * Classifies foreground package names as settings or permission screens. That result decides
 * whether an overlay is attached when the service connects or deferred until later. The two
 * decision methods return exact opposites for every input, so a deferred overlay becomes
 * attachable as soon as the connect check would stop deferring it.
 */
package io.renvirio.companion.core

object OverlayAttachPolicy {
    private val GUARD_KEYWORDS = listOf(
        "permissioncontroller",
        "securitypermission",
        "permissionmanager",
        "safecenter",
        "securitycenter",
        "systemmanager",
        "packageinstaller",
        "wirelesssettings"
    )

    private val EXACT_GUARD_PACKAGES = setOf(
        "com.android.settings",
        "com.oppo.safe",
        "com.iqoo.secure",
        "com.samsung.accessibility",
        "com.samsung.android.lool",
        "com.lbe.security.miui"
    )

    fun isSettingsOrPermissionGuardPackage(pkg: String?): Boolean {
        // Names are trimmed and lowercased, and a null or blank name is never a guard package.
        val packageName = pkg?.trim()?.lowercase().orEmpty()
        if (packageName.isEmpty()) return false
        // These exclusions are checked first and override later matches. For example, a name
        // containing launcher and ending in .settings is not a guard.
        if (packageName.contains("launcher") ||
            packageName.contains("inputmethod") ||
            packageName.contains("wetype")
        ) {
            return false
        }
        if (packageName in EXACT_GUARD_PACKAGES) return true
        if (packageName.endsWith(".settings")) return true
        return GUARD_KEYWORDS.any { packageName.contains(it) }
    }

    fun shouldDeferOverlayAtConnect(foregroundAppPkg: String?, imeVisible: Boolean): Boolean {
        if (imeVisible) return false
        // With no IME shown, an unknown foreground package defers the overlay.
        return if (!foregroundAppPkg.isNullOrBlank()) {
            isSettingsOrPermissionGuardPackage(foregroundAppPkg)
        } else {
            true
        }
    }

    fun canAttachDeferredOverlayNow(foregroundAppPkg: String?, imeVisible: Boolean): Boolean {
        if (imeVisible) return true
        return if (!foregroundAppPkg.isNullOrBlank()) {
            !isSettingsOrPermissionGuardPackage(foregroundAppPkg)
        } else {
            false
        }
    }
}
