package com.welsabex.meatrecipes

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import replacement.ReplacementServer

// Registered in surefire (property "listener"): starts the replacement server (stubs/server) once for the test run
// and routes the JVM's http/https traffic to it, so the app's addresses (203.0.113.10, www.googleapis.com, image
// hosts) reach it unchanged. It runs outside Robolectric's sandbox; the system properties are shared by the JVM.
@RunListener.ThreadSafe
class ServerRunListener : RunListener() {

    /**
     * testStarted calls it as well, so the server also starts when no run-start event arrives.
     */
    override fun testRunStarted(description: Description?) = startServer()

    override fun testStarted(description: Description?) = startServer()

    companion object {
        @JvmStatic
        @Synchronized
        fun startServer() {
            // The port is set last, so its presence means setup is complete; every later call
            // returns here.
            if (System.getProperty("replacement.port") != null) return
            // Port 0 lets the system pick a free port.
            val port = ReplacementServer.start(0).toString()
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", port)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", port)
            // Local addresses bypass the proxy, so the server itself isn't routed through itself.
            System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]")
            System.setProperty("javax.net.ssl.trustStore", ReplacementServer.trustStore())
            System.setProperty("javax.net.ssl.trustStorePassword", ReplacementServer.TLS_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("replacement.port", port)
        }
    }
}
