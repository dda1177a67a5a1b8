/*
 * A device admin receiver that stores and checks a salted uninstall password and starts managed
 * enrollment when admin rights are granted. setPassword writes a SHA-256 hash and its salt to the
 * device_admin preferences, and verifyPassword recomputes and compares it. onDisableRequested
 * returns a password prompt only while the enabled flag and the stored hash are both present.
 */
package br.com.brasavo.agent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom

class NexusDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        const val TAG = "NexusDeviceAdmin"
        const val PREFS_UNINSTALL_PASSWORD = "uninstall_password"
        const val PREFS_UNINSTALL_SALT = "uninstall_salt"
        const val PREFS_UNINSTALL_ENABLED = "uninstall_password_enabled"

        fun getComponentName(ctx: Context) = ComponentName(ctx, NexusDeviceAdminReceiver::class.java)

        fun isActive(ctx: Context): Boolean {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            return dpm.isAdminActive(getComponentName(ctx))
        }

        fun setPassword(ctx: Context, password: String) {
            // Each call generates a fresh 16-byte random salt and stores it Base64-encoded. The
            // hash covers the password joined to that encoded salt string, not the raw salt bytes.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            val hash = MessageDigest.getInstance("SHA-256").digest((password + salt).toByteArray())
            val encodedHash = Base64.encodeToString(hash, Base64.NO_WRAP)
            ctx.getSharedPreferences("device_admin", Context.MODE_PRIVATE).edit()
                .putString(PREFS_UNINSTALL_PASSWORD, encodedHash)
                .putString(PREFS_UNINSTALL_SALT, salt)
                .putBoolean(PREFS_UNINSTALL_ENABLED, true)
                .apply()
        }

        fun verifyPassword(ctx: Context, password: String): Boolean {
            val prefs = ctx.getSharedPreferences("device_admin", Context.MODE_PRIVATE)
            // Returns false when no hash was ever stored, so verification fails until a password
            // has been set.
            val stored = prefs.getString(PREFS_UNINSTALL_PASSWORD, null) ?: return false
            // The salt text is used exactly as setPassword stored it, so the recomputed digest
            // matches only for the same password.
            val salt = prefs.getString(PREFS_UNINSTALL_SALT, "") ?: ""
            val decoded = Base64.decode(stored, Base64.NO_WRAP)
            val computed = MessageDigest.getInstance("SHA-256").digest((password + salt).toByteArray())
            // Comparacao em tempo constante para nao vazar a senha por timing.
            return MessageDigest.isEqual(decoded, computed)
        }

        fun isEnabled(ctx: Context): Boolean {
            val prefs = ctx.getSharedPreferences("device_admin", Context.MODE_PRIVATE)
            return prefs.getBoolean(PREFS_UNINSTALL_ENABLED, false)
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i(TAG, "Administração corporativa Nexus RMM ativada")
        // Enrollment starts only when the device is not yet enrolled, and ManagedEnrollmentService
        // repeats that check itself.
        if (!AgentConfig.isEnrolled(context)) {
            ManagedEnrollmentService.start(context)
        }
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.w(TAG, "Device admin desativado pelo usuário")
    }

    /**
     * The returned text is shown as the warning before admin is disabled. When either the flag or
     * the stored hash is absent, no password text is returned.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        return if (isEnabled(context) &&
            context.getSharedPreferences("device_admin", Context.MODE_PRIVATE)
                .getString(PREFS_UNINSTALL_PASSWORD, null) != null
        ) {
            "Digite a senha de desinstalação para continuar.\n\n" +
            "Caso não lembre da senha, solicite o reset ao administrador no painel Nexus RMM."
        } else {
            ""
        }
    }
}
