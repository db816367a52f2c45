// Stand-in wiring (host side, not product code): points the https addresses of the monitoring gateway and the
// settings server, as written in ApmReporter and SettingsController, at the stand-in GatewayServer on loopback.
package cc.fss.sport.stub.gateway;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A URLStreamHandlerFactory for "https": the listed hosts go to http://127.0.0.1:&lt;port&gt;, any other https
 * address keeps the JDK's own handler. The factory can be set once per JVM while Robolectric loads this class
 * again in each sandbox, so the installed state and the target port live in system properties.
 */
public final class HttpsRedirect implements URLStreamHandlerFactory {
    static final String PORT_PROPERTY = "cc.fss.sport.stub.gateway.port";
    private static final String INSTALLED_PROPERTY = "cc.fss.sport.stub.gateway.installed";
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "apm-gateway.aliyuncs.com", "pre-apm-gateway.aliyuncs.com",
            "setting-emas.aliyuncs.com", "pre-setting-emas.aliyuncs.com"));

    /** An https URL made before the factory was set: it carries the JDK's default https handler. */
    private final URL defaultHttps;

    private HttpsRedirect(URL defaultHttps) {
        this.defaultHttps = defaultHttps;
    }

    /** Points the hosts at the port (0 or less: nothing listens, connections are refused). */
    static synchronized void target(int port) {
        install();
        if (port > 0) {
            System.setProperty(PORT_PROPERTY, Integer.toString(port));
        } else {
            System.clearProperty(PORT_PROPERTY);
        }
    }

    /** Installs the factory (once per JVM); until a GatewayServer starts, the hosts refuse connections. */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED_PROPERTY) != null) {
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(new HttpsRedirect(new URL("https://127.0.0.1/")));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error alreadySet) {
            throw new IllegalStateException("another URLStreamHandlerFactory is already set in this JVM", alreadySet);
        }
        System.setProperty(INSTALLED_PROPERTY, "true");
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? new Handler() : null;
    }

    private final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (!HOSTS.contains(u.getHost())) {
                return new URL(defaultHttps, u.toExternalForm()).openConnection();
            }
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) {
                throw new ConnectException("stand-in gateway is not running: " + u.getHost());
            }
            // Listed hosts get a plain HttpURLConnection, not the HttpsURLConnection the JDK gives
            // for https, so casting it throws ClassCastException.
            return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
