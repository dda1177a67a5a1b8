/*
 * Runs corporate enrollment in the background from the token pushed through managed configuration.
 * start launches the service in the foreground, and onCreate posts the required notification.
 * onStartCommand checks enrollment state, reads ManagedConfig and then calls EnrollManager on a
 * coroutine. On success, the returned identity and certificates go to AgentConfig.save and
 * AgentService is started. In every path the service stops itself afterwards.
 */
package br.com.brasavo.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Inicio automatico do cadastro corporativo a partir do token publicado
 * via Managed Configuration.
 */
class ManagedEnrollmentService : Service() {

    /**
     * This Main-dispatcher scope is tied to the service and cancelled in onDestroy, so a pending
     * enrollment coroutine does not outlive it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        private const val TAG = "NexusManagedEnroll"
        private const val CHANNEL_ID = "nexus_managed_enrollment"
        private const val NOTIFICATION_ID = 4

        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, ManagedEnrollmentService::class.java)
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Cadastro corporativo Nexus RMM",
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        // A service started with startForegroundService must enter the foreground promptly or the
        // system stops it, so this call runs at creation.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_silent)
                .setContentTitle("Nexus RMM")
                .setContentText("Concluindo cadastro corporativo…")
                .setOngoing(true)
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returning early keeps a repeated start from enrolling again a device that AgentConfig
        // already reports as enrolled.
        if (AgentConfig.isEnrolled(this)) {
            stopSelf()
            return START_NOT_STICKY
        }

        val resolved = ManagedConfig.read(this)
        // A missing server_url falls back to the fixed default URL, while a missing token ends the
        // run just below.
        val serverUrl = resolved.serverUrl ?: "https://rmm.provider.example"
        val token = resolved.enrollmentToken

        if (token.isNullOrBlank()) {
            Log.i(TAG, "Managed Configuration ainda não contém token de cadastro")
            stopSelf()
            return START_NOT_STICKY
        }

        // Enrollment runs asynchronously, and onStartCommand returns before it finishes. The
        // service stays alive until the stopSelf call inside this coroutine.
        scope.launch {
            val result = EnrollManager.enroll(this@ManagedEnrollmentService, serverUrl, token)
            result.onSuccess { r ->
                AgentConfig.save(
                    context        = this@ManagedEnrollmentService,
                    machineId      = r.machineId,
                    serverUrl      = serverUrl,
                    grpcTarget     = AgentConfig.gatewayFromServer(serverUrl),
                    hostname       = r.hostname,
                    clientCertPem  = r.clientCertPem,
                    caCertPem      = r.caCertPem,
                    privateKeyDer  = r.privateKey.encoded,
                    enrollmentToken = token,
                )
                startForegroundService(Intent(this@ManagedEnrollmentService, AgentService::class.java))
                Log.i(TAG, "Cadastro corporativo concluído")
            }.onFailure { err ->
                Log.e(TAG, "Cadastro corporativo falhou", err)
            }
            // This point is reached after both success and failure, so a failed enrollment is only
            // logged and is not retried by this service.
            stopSelf()
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
