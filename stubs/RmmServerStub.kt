/*
 * Stand-in for the Nexus RMM server and its gateway, which command the managed devices; not the
 * real server. On 127.0.0.1: POST /api/enroll checks the token, gives a new machine id and signs the
 * device's public key with the stand-in's CA; the gRPC gateway on port 50051 (TLS requiring a client
 * certificate from that CA) streams to connected agents the commands handed to send().
 */
package stubs

import br.com.brasavo.agent.AgentService
import com.sun.net.httpserver.HttpServer
import io.grpc.Server
import io.grpc.ServerServiceDefinition
import io.grpc.TlsServerCredentials
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.ServerCallStreamObserver
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class RmmServerStub(private val token: String) : AutoCloseable {
    private val caName = X500Name("CN=Nexus RMM stand-in CA")
    private val caKey = newKeyPair()
    private val caPem = pem("CERTIFICATE", issue(caName, caKey.public.encoded) {
        it.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
    })
    private val agents = CopyOnWriteArrayList<StreamObserver<String>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gateway: Server

    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val connected: Int get() = agents.size

    init {
        http.createContext("/api/enroll") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            if (exchange.requestMethod != "POST" || request.optString("token") != token) {
                exchange.sendResponseHeaders(403, -1)
            } else {
                val machineId = UUID.randomUUID().toString()
                val publicKey = Base64.getDecoder().decode(request.getString("publicKey"))
                val body = JSONObject()
                    .put("machineId", machineId)
                    .put("hostname", request.getString("hostname"))
                    .put("clientCertPem", pem("CERTIFICATE", issue(X500Name("CN=$machineId"), publicKey)))
                    .put("caCertPem", caPem)
                    .toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        http.start()

        val gatewayKey = newKeyPair()
        val gatewayCert = issue(X500Name("CN=127.0.0.1"), gatewayKey.public.encoded) {
            it.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
        }
        val credentials = TlsServerCredentials.newBuilder()
            .keyManager(pem("CERTIFICATE", gatewayCert).byteInputStream(), pem("PRIVATE KEY", gatewayKey.private.encoded).byteInputStream())
            .trustManager(caPem.byteInputStream())
            .clientAuth(TlsServerCredentials.ClientAuth.REQUIRE)
            .build()
        val commands = ServerCalls.asyncServerStreamingCall<String, String> { _, observer ->
            (observer as ServerCallStreamObserver).setOnCancelHandler { agents.remove(observer) }
            agents.add(observer)
        }
        gateway = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 50051), credentials)
            .addService(ServerServiceDefinition.builder("nexus.Agent").addMethod(AgentService.COMMANDS, commands).build())
            .build()
            .start()
    }

    /** Hands a JSON command to every connected agent. */
    fun send(command: String) = agents.forEach { it.onNext(command) }

    override fun close() {
        http.stop(0)
        gateway.shutdownNow().awaitTermination(5, TimeUnit.SECONDS)
    }

    private fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private fun issue(subject: X500Name, publicKey: ByteArray, extend: (X509v3CertificateBuilder) -> Unit = {}): ByteArray {
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(
            caName, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000),
            subject, SubjectPublicKeyInfo.getInstance(publicKey),
        )
        extend(builder)
        return builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private)).encoded
    }

    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $type-----\n"
}
