/*
 * Stand-in for the JalteDex collector behind https://data.jaltedex.io/actions/<action>, which no
 * machine here reaches: an HTTPS server on 127.0.0.1:443 that records each request's path and JSON
 * body and answers 200. The test JVM maps data.jaltedex.io to 127.0.0.1 (jdk.net.hosts.file), and
 * the key store named by javax.net.ssl.trustStore, which it trusts, holds this server's key.
 */
package io.jaltedex.collector;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Collector {
  /** One request that the collector received. */
  public static final class Request {
    public final String path;
    public final String body;

    Request(String path, String body) {
      this.path = path;
      this.body = body;
    }

    @Override
    public String toString() {
      return path + " " + body;
    }
  }

  private static Collector running;

  /** What the collector received, oldest first. */
  public final BlockingQueue<Request> received = new LinkedBlockingQueue<>();

  /** Starts the collector once; later calls return the running one. */
  public static synchronized Collector start() throws Exception {
    if (running == null) {
      running = new Collector();
    }
    return running;
  }

  private Collector() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(keys.getKeyManagers(), null, null);
    // The JDK's TLS sets its curves up once, from the first provider's EC parameters, and
    // Robolectric's Conscrypt, put first, refuses some of them: the first engine is made without it.
    Provider conscrypt = Security.getProvider("Conscrypt");
    Security.removeProvider("Conscrypt");
    try {
      ssl.createSSLEngine();
    } finally {
      if (conscrypt != null) {
        Security.insertProviderAt(conscrypt, 1);
      }
    }
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      received.add(new Request(exchange.getRequestURI().getPath(), body));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }
}
