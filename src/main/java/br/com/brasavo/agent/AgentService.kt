package br.com.brasavo.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import io.grpc.CallOptions
import io.grpc.ManagedChannel
import io.grpc.MethodDescriptor
import io.grpc.TlsChannelCredentials
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.ClientCalls
import io.grpc.stub.StreamObserver
import org.json.JSONObject
import java.io.InputStream

/**
 * Agente: conecta ao gateway gRPC com a identidade do cadastro e executa os comandos do servidor.
 */
class AgentService : Service() {

    companion object {
        private const val TAG = "NexusAgent"
        private const val CHANNEL_ID = "nexus_agent"
        private const val NOTIFICATION_ID = 5

        private object Utf8Marshaller : MethodDescriptor.Marshaller<String> {
            override fun stream(value: String): InputStream = value.byteInputStream()
            override fun parse(stream: InputStream): String = stream.readBytes().toString(Charsets.UTF_8)
        }

        /** Server-streaming call: the request is the machine id, each message a JSON command. */
        val COMMANDS: MethodDescriptor<String, String> = MethodDescriptor.newBuilder(Utf8Marshaller, Utf8Marshaller)
            .setType(MethodDescriptor.MethodType.SERVER_STREAMING)
            .setFullMethodName("nexus.Agent/Commands")
            .build()
    }

    private var channel: ManagedChannel? = null

    override fun onCreate() {
        super.onCreate()
        // Started with startForegroundService, so it goes foreground at once.
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Agente Nexus RMM", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_silent)
                .setContentTitle("Nexus RMM")
                .setContentText("Dispositivo gerenciado")
                .setOngoing(true)
                .build()
        )
        connect()
    }

    private fun connect() {
        val prefs = AgentConfig.prefs(this)
        val key = "-----BEGIN PRIVATE KEY-----\n${prefs.getString(AgentConfig.KEY_PRIVATE_KEY, "")}\n-----END PRIVATE KEY-----\n"
        val credentials = TlsChannelCredentials.newBuilder()
            .keyManager(prefs.getString(AgentConfig.KEY_CLIENT_CERT, "")!!.byteInputStream(), key.byteInputStream())
            .trustManager(prefs.getString(AgentConfig.KEY_CA_CERT, "")!!.byteInputStream())
            .build()
        val target = prefs.getString(AgentConfig.KEY_GRPC_TARGET, null)
        val ch = OkHttpChannelBuilder.forTarget(target, credentials).build().also { channel = it }
        Log.i(TAG, "Conectando ao gateway $target")
        ClientCalls.asyncServerStreamingCall(
            ch.newCall(COMMANDS, CallOptions.DEFAULT),
            prefs.getString(AgentConfig.KEY_MACHINE_ID, null),
            object : StreamObserver<String> {
                override fun onNext(value: String) = handle(value)
                override fun onError(t: Throwable) {
                    Log.e(TAG, "Conexao com o gateway encerrada", t)
                }

                override fun onCompleted() {
                    Log.i(TAG, "Gateway encerrou o canal de comandos")
                }
            },
        )
    }

    /** A command may carry a policy, an action (with an optional "extra") and an uninstall password. */
    private fun handle(message: String) {
        try {
            val command = JSONObject(message)
            command.optJSONObject("policy")?.let { PolicyManager.applyPolicy(this, it) }
            if (command.has("action")) {
                PolicyManager.executeAction(this, command.getString("action"), command.optJSONObject("extra"))
            }
            if (command.has("uninstallPassword")) {
                NexusDeviceAdminReceiver.setPassword(this, command.getString("uninstallPassword"))
                Log.i(TAG, "Senha de desinstalacao atualizada")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Comando invalido: $message", e)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        channel?.shutdownNow()
        super.onDestroy()
    }
}
