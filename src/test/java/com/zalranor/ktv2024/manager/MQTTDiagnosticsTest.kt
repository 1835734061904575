/*
 * Tests MQTTDiagnostics end to end against a real broker. Before each test, an in-memory Moquette
 * broker starts on a free loopback port and accepts only the username "tester" with password
 * "secret". Each test runs the diagnostic through a helper that pumps the Robolectric main looper
 * until the callback delivers a result, and the broker is stopped afterwards. One test floods the
 * same topic from a second client to check that only the diagnostic's own payload is reported.
 */
package com.zalranor.ktv2024.manager

import android.os.Looper
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import java.net.ServerSocket
import java.util.Properties
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MQTTDiagnostics against a real Moquette broker on 127.0.0.1 that checks credentials. */
@RunWith(RobolectricTestRunner::class)
class MQTTDiagnosticsTest {

    private val broker = Server()
    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed right away so the broker
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun startBroker() {
        val config = MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            // With anonymous access off, every client must pass the authenticator, so a wrong
            // password is rejected at connect time.
            setProperty("allow_anonymous", "false")
            setProperty("persistence_enabled", "false")
        })
        // The password arrives as a nullable byte array and is compared as a String built with the
        // platform default charset.
        val authenticator = IAuthenticator { _, username, password ->
            username == "tester" && password != null && String(password) == "secret"
        }
        broker.startServer(config, null, null, authenticator, null)
    }

    @After
    fun stopBroker() = broker.stopServer()

    /** Calls run() as app code does and idles the main looper until the callback has run. */
    private fun diagnose(password: String, payload: String): MQTTDiagnostics.Result {
        var result: MQTTDiagnostics.Result? = null
        MQTTDiagnostics.run("tcp://127.0.0.1:$port", "tester", password, "diag-client", "ktv/diag", payload, 5000L) {
            // Fails the test if the callback is delivered on any thread other than the main one.
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            result = it
        }
        // Robolectric's main looper runs posted callbacks only when idled, so the loop sleeps,
        // idles, and gives up after 30 seconds.
        val deadline = System.currentTimeMillis() + 30000L
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result ?: throw AssertionError("callback never ran")
    }

    @Test
    fun roundTripReturnsThePayload() {
        val payload = "Grüße 歌 ✓"
        assertEquals(MQTTDiagnostics.Result(true, "PUB/SUB OK (received=\"$payload\")"), diagnose("secret", payload))
    }

    @Test
    fun messagesFromAnotherPublisherOnTheTopicAreSkipped() {
        val other = MqttClient("tcp://127.0.0.1:$port", "other-publisher", MemoryPersistence())
        other.connect(MqttConnectOptions().apply { userName = "tester"; password = "secret".toCharArray() })
        val publisher = thread {
            try {
                // Publishes at QoS 0 about every millisecond, so foreign messages keep arriving
                // while the diagnostic is subscribed; the interrupt makes sleep throw, which ends
                // the loop.
                while (true) { other.publish("ktv/diag", "other".toByteArray(), 0, false); Thread.sleep(1) }
            } catch (_: Exception) {}
        }
        val result = diagnose("secret", "fresh")
        publisher.interrupt()
        publisher.join()
        other.disconnect()
        other.close()
        assertEquals(MQTTDiagnostics.Result(true, "PUB/SUB OK (received=\"fresh\")"), result)
    }

    @Test
    fun wrongPasswordFails() {
        val result = diagnose("wrong", "hello")
        assertFalse(result.ok)
        // The detail is passed as the assertion message, so a failure shows the actual text.
        assertTrue(result.detail, result.detail.startsWith("diagnostic failed:"))
    }
}
