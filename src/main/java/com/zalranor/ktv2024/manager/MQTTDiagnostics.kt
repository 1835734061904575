package com.zalranor.ktv2024.manager

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Diagnostic helper for MQTT publish/subscribe on a given broker/topic/payload.
 */
object MQTTDiagnostics {

    private const val TAG = "MQTTDiagnostics"
    data class Result(val ok: Boolean, val detail: String)

    /**
     * Run an async publish/subscribe diagnostic and return the result via callback.
     *
     * @param serverUri MQTT broker URI, e.g. "tcp://203.0.113.10:1883"
     * @param username broker username
     * @param password broker password
     * @param clientId MQTT client id to use for the test connection
     * @param topic topic to publish to and subscribe to
     * @param payload payload to publish
     * @param timeoutMs how long to wait for the subscription to receive the payload (milliseconds)
     * @param callback invoked on main thread with Result
     */
    fun run(
        serverUri: String,
        username: String,
        password: String,
        clientId: String,
        topic: String,
        payload: String,
        timeoutMs: Long = 8000L,
        callback: (Result) -> Unit
    ) {
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Runs on a new thread because connect, subscribe and publish block. The callback is then
         * posted back to the main looper.
         */
        Thread {
            runDiagnostic(serverUri, clientId, topic, payload, mainHandler, username, password, timeoutMs, callback)
        }.start()
    }

    private fun runDiagnostic(
        serverUri: String,
        clientId: String,
        topic: String,
        payload: String,
        mainHandler: Handler,
        username: String,
        password: String,
        timeoutMs: Long,
        callback: (Result) -> Unit
    ) {
        var client: MqttClient? = null

        try {
            val options = MqttConnectOptions().apply {
                // A clean session leaves no subscription behind on the broker after the test.
                isCleanSession = true
                connectionTimeout = 20
                keepAliveInterval = 30
                userName = username
                this.password = password.toCharArray()
                mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
            }

            client = MqttClient(serverUri, clientId, MemoryPersistence())

            val lock = Object()
            var received: String? = null

            client.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    Log.w(TAG, "diagnostic connectionLost", cause)
                }

                override fun messageArrived(t: String?, message: MqttMessage?) {
                    // Messages on other topics are ignored, and received is kept once it holds the
                    // payload, so only the test message coming back can end the wait early.
                    if (t == topic && message != null && received != payload) {
                        received = String(message.payload, Charsets.UTF_8)
                        synchronized(lock) { lock.notifyAll() }
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })

            client.connect(options)
            // Subscribes before publishing so the broker already routes the test message back to
            // this client. Publishing first could drop it and end in a timeout.
            client.subscribe(topic, 0)
            val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8))
            client.publish(topic, msg)


            val start = System.currentTimeMillis()
            synchronized(lock) {
                // Loops rather than waiting once, because wait can wake spuriously, on a notify
                // that came before received was set, or on a message with another payload. Each
                // wait is capped at 200 ms so the deadline is checked again. A zero or negative
                // timeoutMs skips the wait entirely.
                while (received != payload && System.currentTimeMillis() - start < timeoutMs) {
                    lock.wait(200)
                }
            }

            // Success needs the exact payload back. A different payload or null (nothing arrived)
            // is reported as a failure, and the detail shows what came back.
            if (received == payload) {
                mainHandler.post { callback(Result(true, "PUB/SUB OK (received=\"$received\")")) }
            } else {
                mainHandler.post { callback(Result(false, "PUB/SUB timeout or mismatch (received=\"$received\")")) }
            }
        } catch (e: Exception) {
            mainHandler.post { callback(Result(false, "diagnostic failed: ${e.message}")) }
        } finally {
            // Disconnect and close are each wrapped on their own, so a failed disconnect still
            // lets close run. Neither error reaches the callback, and client is null here if
            // construction threw.
            try { client?.disconnect() } catch (_: Exception) {}
            try { client?.close() } catch (_: Exception) {}
        }
    }
}
