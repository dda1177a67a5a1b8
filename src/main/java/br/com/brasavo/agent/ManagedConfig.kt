/*
 * Reads the app's managed configuration bundle through RestrictionsManager and returns the server
 * URL and enrollment token together as a Values pair.
 */
package br.com.brasavo.agent

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

/**
 * Le provisionamento via Android Managed Configuration (AppRestrictions).
 */
object ManagedConfig {
    const val KEY_SERVER_URL = "server_url"
    const val KEY_ENROLLMENT_TOKEN = "enrollment_token"

    data class Values(
        val serverUrl: String?,
        val enrollmentToken: String?,
    )

    fun read(context: Context): Values {
        val restrictions = context.getSystemService(Context.RESTRICTIONS_SERVICE)
            as? RestrictionsManager
        val bundle: Bundle? = restrictions?.applicationRestrictions
        /**
         * Each value is trimmed and becomes null when blank or missing, and both are null when the
         * restrictions service or its bundle is unavailable.
         */
        return Values(
            serverUrl = bundle?.getString(KEY_SERVER_URL)?.trim()?.takeIf { it.isNotEmpty() },
            enrollmentToken = bundle?.getString(KEY_ENROLLMENT_TOKEN)
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
        )
    }
}
