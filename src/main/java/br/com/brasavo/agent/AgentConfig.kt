package br.com.brasavo.agent

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.URI

/**
 * Cadastro do agente, guardado nas SharedPreferences do app.
 */
object AgentConfig {
    const val KEY_MACHINE_ID = "machine_id"
    const val KEY_GRPC_TARGET = "grpc_target"
    const val KEY_CLIENT_CERT = "client_cert_pem"
    const val KEY_CA_CERT = "ca_cert_pem"
    const val KEY_PRIVATE_KEY = "private_key_der"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("agent_config", Context.MODE_PRIVATE)

    fun isEnrolled(context: Context): Boolean = prefs(context).contains(KEY_MACHINE_ID)

    /** The gateway listens on gRPC's port on the server's host. */
    fun gatewayFromServer(serverUrl: String): String = "${URI(serverUrl).host}:50051"

    /** The private key is kept as Base64 of its PKCS#8 encoding. */
    fun save(
        context: Context,
        machineId: String,
        serverUrl: String,
        grpcTarget: String,
        hostname: String,
        clientCertPem: String,
        caCertPem: String,
        privateKeyDer: ByteArray,
        enrollmentToken: String,
    ) {
        prefs(context).edit()
            .putString(KEY_MACHINE_ID, machineId)
            .putString("server_url", serverUrl)
            .putString(KEY_GRPC_TARGET, grpcTarget)
            .putString("hostname", hostname)
            .putString(KEY_CLIENT_CERT, clientCertPem)
            .putString(KEY_CA_CERT, caCertPem)
            .putString(KEY_PRIVATE_KEY, Base64.encodeToString(privateKeyDer, Base64.NO_WRAP))
            .putString("enrollment_token", enrollmentToken)
            .apply()
    }
}
