package br.com.brasavo.agent

import android.app.KeyguardManager
import android.app.Service
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RmmServerStub

/** Jobs 4 and 5 from their start, against the server stand-in; the README's start command runs the first. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = NexusDeviceAdminReceiver.getComponentName(app)
    private val stub = RmmServerStub("token-123")

    @After
    fun close() = stub.close()

    /** Managed Configuration points at the stand-in, then device admin is turned on as Android does it. */
    private fun provisionAndEnable(token: String?): Service {
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(
            Bundle().apply {
                putString(ManagedConfig.KEY_SERVER_URL, stub.url)
                putString(ManagedConfig.KEY_ENROLLMENT_TOKEN, token)
            }
        )
        shadowOf(dpm).setActiveAdmin(admin)
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ManagedEnrollmentService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(ManagedEnrollmentService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun enrollsThenCarriesOutServerCommands() {
        val enrollment = provisionAndEnable("token-123")
        waitFor { shadowOf(enrollment).isStoppedBySelf }
        assertTrue(AgentConfig.isEnrolled(app))
        assertEquals("127.0.0.1:50051", AgentConfig.prefs(app).getString(AgentConfig.KEY_GRPC_TARGET, null))

        val started = shadowOf(app).nextStartedService
        assertEquals(AgentService::class.java.name, started.component!!.className)
        val agent = Robolectric.buildService(AgentService::class.java, started).create()
        waitFor { stub.connected == 1 }
        stub.send("""{"policy": {"disableCamera": true, "passwordMinLength": 8}, "action": "lock", "uninstallPassword": "s3nha"}""")
        waitFor { NexusDeviceAdminReceiver.verifyPassword(app, "s3nha") }
        assertTrue(dpm.getCameraDisabled(admin))
        assertEquals(8, dpm.getPasswordMinimumLength(admin))
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)

        agent.destroy()
        waitFor { stub.connected == 0 }
    }

    @Test
    fun wrongTokenSavesNothing() {
        val enrollment = provisionAndEnable("wrong")
        waitFor { shadowOf(enrollment).isStoppedBySelf }
        assertFalse(AgentConfig.isEnrolled(app))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun noTokenStopsBeforeAnyRequest() {
        // Stopped within onStartCommand itself: no enrollment was launched.
        assertTrue(shadowOf(provisionAndEnable(null)).isStoppedBySelf)
        assertFalse(AgentConfig.isEnrolled(app))
    }
}
