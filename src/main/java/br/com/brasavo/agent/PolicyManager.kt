/*
 * Applies a JSON policy and one-off remote commands through the Android DevicePolicyManager,
 * acting as the component returned by NexusDeviceAdminReceiver.getComponentName. Both public entry
 * points first check that the app is either an active device admin or the device owner, and return
 * with a warning otherwise. applyPolicy changes only the settings whose keys are present, so an
 * absent key leaves that device setting as it was. executeAction handles the lock and wipe
 * commands. Errors are caught and logged rather than thrown, so callers get no signal of success
 * or failure.
 */
package br.com.brasavo.agent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import android.util.Log
import org.json.JSONObject

object PolicyManager {

    private const val TAG = "NexusPolicyManager"

    /**
     * Every section runs inside one try block. An exception from one setting, such as getBoolean
     * throwing on a value that is not a boolean, skips every setting after it. Restriction calls
     * are the exception, because setRestriction catches its own errors.
     */
    fun applyPolicy(context: Context, policy: JSONObject) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = NexusDeviceAdminReceiver.getComponentName(context)

        val isDeviceOwner = dpm.isDeviceOwnerApp(context.packageName)
        val isAdminActive = dpm.isAdminActive(admin)

        Log.i(TAG, "Aplicando politicas (DeviceOwner=$isDeviceOwner, AdminActive=$isAdminActive)")

        // Either privilege level is enough to continue; the owner-only step is checked again
        // further down.
        if (!isAdminActive && !isDeviceOwner) {
            Log.w(TAG, "Nem Device Admin nem Device Owner ativo. Impossivel aplicar restricoes.")
            return
        }

        try {
            // 1. Restrições de Usuário
            if (policy.has("disallowInstallApps")) {
                setRestriction(dpm, admin, UserManager.DISALLOW_INSTALL_APPS, policy.getBoolean("disallowInstallApps"))
            }
            if (policy.has("disallowUninstallApps")) {
                setRestriction(dpm, admin, UserManager.DISALLOW_UNINSTALL_APPS, policy.getBoolean("disallowUninstallApps"))
            }
            if (policy.has("disallowFactoryReset")) {
                setRestriction(dpm, admin, UserManager.DISALLOW_FACTORY_RESET, policy.getBoolean("disallowFactoryReset"))
            }
            if (policy.has("disallowUsbFileTransfer")) {
                setRestriction(dpm, admin, UserManager.DISALLOW_USB_FILE_TRANSFER, policy.getBoolean("disallowUsbFileTransfer"))
            }
            if (policy.has("disallowUnknownSources")) {
                setRestriction(dpm, admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, policy.getBoolean("disallowUnknownSources"))
            }

            // 2. Câmera
            if (policy.has("disableCamera")) {
                dpm.setCameraDisabled(admin, policy.getBoolean("disableCamera"))
            }

            // 3. Senha / Bloqueio de Tela
            if (policy.has("passwordMinLength")) {
                // Values outside 0..64 are clamped, so 100 becomes 64 and -5 becomes 0. optInt
                // yields 0 when the value cannot be read as a number.
                val length = policy.optInt("passwordMinLength", 0).coerceIn(0, 64)
                dpm.setPasswordMinimumLength(admin, length)
            }
            
            if (policy.has("passwordQuality")) {
                // Any unrecognised string, including an empty one, maps to UNSPECIFIED. That
                // replaces any earlier quality requirement instead of keeping it.
                val quality = when (policy.optString("passwordQuality")) {
                    "numeric" -> DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                    "alphabetic" -> DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC
                    "alphanumeric" -> DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                    "complex" -> DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                    else -> DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
                }
                dpm.setPasswordQuality(admin, quality)
            }

            if (policy.has("maxTimeToLockMs")) {
                // Negative timeouts are raised to 0, which this API treats as the admin setting no
                // limit.
                val timeout = policy.optLong("maxTimeToLockMs", 0L).coerceAtLeast(0L)
                dpm.setMaximumTimeToLock(admin, timeout)
            }

            // 4. Gestão de Dispositivo (Exclusivo para Device Owner)
            // Impede a desinstalação do próprio app
            if (isDeviceOwner) {
                // This key is evaluated only for a device owner; for a plain admin it is silently
                // ignored.
                if (policy.has("uninstallBlocked")) {
                    val isBlocked = policy.optBoolean("uninstallBlocked")
                    // This blocks or unblocks uninstalling this app's own package only, not other
                    // apps.
                    dpm.setUninstallBlocked(admin, context.packageName, isBlocked)
                }
            }

            Log.i(TAG, "Politicas aplicadas com sucesso: $policy")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao aplicar politicas", e)
        }
    }

    /**
     * The action string is matched exactly against lock and wipe. No branch reads extra.
     */
    fun executeAction(context: Context, action: String, extra: JSONObject?) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = NexusDeviceAdminReceiver.getComponentName(context)

        val isDeviceOwner = dpm.isDeviceOwnerApp(context.packageName)
        if (!dpm.isAdminActive(admin) && !isDeviceOwner) {
            Log.w(TAG, "Nem Device Admin nem Device Owner ativo. Impossivel executar acao $action")
            return
        }

        try {
            when (action) {
                "lock" -> {
                    Log.i(TAG, "Executando bloqueio de tela imediato (dpm.lockNow)")
                    // Unlike wipe, the lock branch has no device-owner check.
                    dpm.lockNow()
                }
                "wipe" -> {
                    Log.w(TAG, "Executando Remote Wipe no dispositivo")
                    // Wipe is refused unless the app is device owner. The 0 flag requests no extra
                    // wipe options.
                    if (isDeviceOwner) {
                        // Apaga todos os dados do dispositivo
                        dpm.wipeData(0)
                    } else {
                        Log.e(TAG, "Falha no Remote Wipe: App precisa ser Device Owner")
                    }
                }
                else -> {
                    Log.w(TAG, "Acao MDM desconhecida $action")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao executar acao MDM $action", e)
        }
    }

    /**
     * The boolean maps to add or clear, so false actively removes a restriction rather than
     * leaving it untouched. The local catch means one failed restriction does not stop the rest of
     * applyPolicy.
     */
    private fun setRestriction(dpm: DevicePolicyManager, admin: ComponentName, restriction: String, enable: Boolean) {
        try {
            if (enable) {
                dpm.addUserRestriction(admin, restriction)
                Log.i(TAG, "Restricao adicionada: $restriction")
            } else {
                dpm.clearUserRestriction(admin, restriction)
                Log.i(TAG, "Restricao removida: $restriction")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao definir restricao $restriction ($enable)", e)
        }
    }
}
