package br.com.brasavo.agent

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.PrivateKey

/**
 * Cadastro do dispositivo no servidor: o par de chaves nasce no aparelho e o servidor assina a
 * chave publica.
 */
object EnrollManager {

    data class Enrollment(
        val machineId: String,
        val hostname: String,
        val clientCertPem: String,
        val caCertPem: String,
        val privateKey: PrivateKey,
    )

    /**
     * POSTs token, hostname and the Base64 X.509 public key to `<serverUrl>/api/enroll`. Any answer
     * but 200, and any error, is a failure.
     */
    suspend fun enroll(context: Context, serverUrl: String, token: String): Result<Enrollment> =
        withContext(Dispatchers.IO) {
            runCatching {
                val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
                val hostname = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                    ?: Build.MODEL
                val body = JSONObject()
                    .put("token", token)
                    .put("hostname", hostname)
                    .put("publicKey", Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
                val conn = URL("${serverUrl.trimEnd('/')}/api/enroll").openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    check(conn.responseCode == 200) { "Servidor respondeu HTTP ${conn.responseCode}" }
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    Enrollment(
                        machineId = json.getString("machineId"),
                        hostname = json.getString("hostname"),
                        clientCertPem = json.getString("clientCertPem"),
                        caCertPem = json.getString("caCertPem"),
                        privateKey = keys.private,
                    )
                } finally {
                    conn.disconnect()
                }
            }
        }
}
