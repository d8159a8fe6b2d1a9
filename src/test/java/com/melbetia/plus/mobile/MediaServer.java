/*
 * Starts a loopback HTTPS server whose certificate is generated at construction, and serves files
 * from the media folder beside the catalog file. The same keystore feeds both the server's key
 * managers and the trust managers installed as the JVM-wide default for HttpsURLConnection, so app
 * code under test accepts the self-signed certificate. The server's URL is published through the
 * melbetia.media.url property, which close clears again after stopping the server.
 */
package com.melbetia.plus.mobile;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the catalog's media folder over HTTPS on this machine with a certificate made for the
 * test, trusts it, and points the setting melbetia.media.url at it.
 */
final class MediaServer implements AutoCloseable {
    private final HttpsServer server;

    MediaServer() throws Exception {
        // The temporary folder and keystore are registered for deletion when the JVM exits.
        File folder = Files.createTempDirectory("media").toFile();
        folder.deleteOnExit();
        File store = new File(folder, "keys.p12");
        store.deleteOnExit();
        // Runs keytool from the running JDK to make an RSA key pair with a self-signed certificate
        // for localhost, including a matching subject alternative name, valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "media", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").redirectErrorStream(true).start();
        // Reads keytool's merged output to the end before waiting, so the process cannot stall on
        // a full pipe.
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same keystore that holds the server key is what lets HTTPS clients in this
        // JVM accept the generated certificate.
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 lets the system choose a free port on the loopback address; the chosen port is
        // read back when the URL property is set.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // The request path is resolved under media next to the catalog file, so a request for
            // /a.mp4 reads media/a.mp4 in the catalog's folder.
            File file = new File(new File(System.getProperty("melbetia.catalog")).getParentFile(), "media" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gives 404 and an existing empty file gives 200, both sent with length
            // -1, which means no response body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("melbetia.media.url", "https://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Stops at once, without waiting for open exchanges, then removes the URL property.
     */
    @Override public void close() {
        server.stop(0);
        System.clearProperty("melbetia.media.url");
    }
}
