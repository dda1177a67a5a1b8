package br.com.brasavo.agent

import android.app.KeyguardManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.os.UserManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 3, 6 and 7; jobs 4 and 5 are in EnrollmentFlowTest. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = NexusDeviceAdminReceiver.getComponentName(app)

    @Test
    fun managedConfigTrimsAndNullsBlankValues() {
        assertEquals(ManagedConfig.Values(null, null), ManagedConfig.read(app))
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(
            Bundle().apply {
                putString(ManagedConfig.KEY_SERVER_URL, "  https://rmm.example ")
                putString(ManagedConfig.KEY_ENROLLMENT_TOKEN, "   ")
            }
        )
        assertEquals(ManagedConfig.Values("https://rmm.example", null), ManagedConfig.read(app))
    }

    /** That it starts enrollment otherwise is the start of EnrollmentFlowTest. */
    @Test
    fun enablingAdminWhenEnrolledStartsNothing() {
        assertFalse(NexusDeviceAdminReceiver.isActive(app))
        shadowOf(dpm).setActiveAdmin(admin)
        assertTrue(NexusDeviceAdminReceiver.isActive(app))
        AgentConfig.save(app, "m1", "https://rmm.example", "rmm.example:50051", "h", "c", "ca", byteArrayOf(1), "t")
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun uninstallPasswordVerifiesAndWarnsOnlyWhenSet() {
        val receiver = NexusDeviceAdminReceiver()
        assertFalse(NexusDeviceAdminReceiver.verifyPassword(app, "x"))
        assertEquals("", receiver.onDisableRequested(app, Intent()))
        NexusDeviceAdminReceiver.setPassword(app, "s3nha")
        assertTrue(NexusDeviceAdminReceiver.isEnabled(app))
        assertTrue(NexusDeviceAdminReceiver.verifyPassword(app, "s3nha"))
        assertFalse(NexusDeviceAdminReceiver.verifyPassword(app, "outra"))
        assertTrue(receiver.onDisableRequested(app, Intent()).isNotEmpty())
    }

    @Test
    fun policyAppliesClampsAndStopsAtNonBooleanRestriction() {
        PolicyManager.applyPolicy(app, JSONObject("""{"disableCamera": true}"""))
        shadowOf(dpm).setActiveAdmin(admin)
        assertFalse("no admin, nothing applied", dpm.getCameraDisabled(admin))
        PolicyManager.applyPolicy(app, JSONObject(
            """{"disallowFactoryReset": true, "disableCamera": true, "passwordMinLength": 100,
               "passwordQuality": "Numeric", "maxTimeToLockMs": -5, "uninstallBlocked": true}"""
        ))
        assertTrue(app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(dpm.getCameraDisabled(admin))
        assertEquals(64, dpm.getPasswordMinimumLength(admin))
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin))
        assertEquals(0L, dpm.getMaximumTimeToLock(admin))
        assertFalse("device owner only", dpm.isUninstallBlocked(admin, app.packageName))

        PolicyManager.applyPolicy(app, JSONObject("""{"disallowInstallApps": "yes", "disableCamera": false}"""))
        assertTrue("later steps skipped", dpm.getCameraDisabled(admin))
    }

    @Test
    fun lockRunsAndWipeNeedsDeviceOwner() {
        PolicyManager.executeAction(app, "lock", null)
        val keyguard = app.getSystemService(KeyguardManager::class.java)!!
        assertFalse(keyguard.isKeyguardLocked)
        shadowOf(dpm).setActiveAdmin(admin)
        PolicyManager.executeAction(app, "lock", null)
        assertTrue(keyguard.isKeyguardLocked)
        PolicyManager.executeAction(app, "wipe", null)
        assertEquals(0L, shadowOf(dpm).wipeCalledTimes)
        shadowOf(dpm).setDeviceOwner(admin)
        PolicyManager.executeAction(app, "wipe", null)
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
    }
}
