/*
 * Stand-in for the three release sources that update/UpdateChecker asks (they can't be reached
 * from here). Installed by a host started with "--latest <version>", before the plugin loads: every
 * https address is answered in-process, the three release addresses as their source does (plain
 * text, a JSON list with version_number, plain text) with the given version, any other one as
 * unreachable. Shared by all hosts; a JVM can install the handler factory only once.
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class ReleaseSources {

    private static volatile String latest;
    private static boolean installed;

    private ReleaseSources() {
    }

    /** Answers the release sources with this version from now on. */
    public static synchronized void install(String version) {
        latest = version;
        if (installed) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        installed = true;
    }

    /** The answer of the source behind this address, or null for an address that is no source. */
    static String answer(URL url) {
        String host = url.getHost();
        String path = url.getPath();
        if (host.equals("api.spigotmc.org") && path.equals("/legacy/update.php")) {
            return latest;
        }
        if (host.equals("api.modrinth.com") && path.endsWith("/version")) {
            return "[{\"version_number\":\"" + latest + "\",\"name\":\"MOTD " + latest + "\"}]";
        }
        if (host.equals("hangar.papermc.io") && path.endsWith("/latestrelease")) {
            return latest;
        }
        return null;
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            return new Connection(url);
        }
    }

    private static final class Connection extends HttpURLConnection {

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (answer(url) == null) {
                throw new UnknownHostException(url.getHost());
            }
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            responseCode = HTTP_OK;
            return new ByteArrayInputStream(answer(url).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
