/*
 * Stand-in for the AGC upload server: a small HTTP receiver on 127.0.0.1 at the port it is given
 * (0 picks a free one). It answers 200 and keeps each request's path, query, headers and body.
 */
package stubs.upload

import com.sun.net.httpserver.HttpServer

class UploadReceiver {
    final List<Map> received = Collections.synchronizedList([])
    private final HttpServer server

    UploadReceiver(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext('/') { exchange ->
            received << [method: exchange.requestMethod, path: exchange.requestURI.path, query: exchange.requestURI.query,
                         headers: exchange.requestHeaders.collectEntries { k, v -> [(k): v.join(',')] },
                         body: exchange.requestBody.bytes]
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    String getUrl() { "http://127.0.0.1:${server.address.port}" }

    void stop() { server.stop(0) }
}
