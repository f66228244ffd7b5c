/*
 * Runs Crawler.run against a local HttpServer that serves a fixed map of pages and records every
 * path it is asked for. It then checks the pt-crawl rows in a temporary folder, which paths were
 * or were not requested, the error output for bad arguments, and the results of
 * Crawler.normalizeURL. Each test gets its own server through BeforeEach and AfterEach, and a test
 * may replace the pages before it crawls.
 */
package cis5550.jobs;

import cis5550.flame.FlameContext;
import cis5550.kvs.KVSClient;
import cis5550.kvs.Row;
import cis5550.tools.Hasher;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrawlerTest {
    /**
     * a.html and copy.html serve the same body, and the first test expects a.html to name
     * copy.html as its canonicalURL.
     */
    private static final String A_PAGE = "<p>Apples</p><a href=\"copy.html\">copy</a>";
    /**
     * Allow for /private/open.html comes before Disallow /private, and an empty Disallow line sits
     * between them; the first test expects open.html to be fetched and secret.html never to be
     * requested.
     */
    private static final Map<String, String> PAGES = Map.of(
        "/robots.txt", "User-agent: *\nAllow: /private/open.html\nDisallow:\nDisallow: /private\nCrawl-delay: 0\n",
        "/", "<a href=\"a.html\">A</a> <a href=\"old.html\">old</a> <a href=\"logo.png\">logo</a>"
            + " <a href=\"private/secret.html\">secret</a> <a href=\"private/open.html\">open</a>",
        "/a.html", A_PAGE,
        "/copy.html", A_PAGE,
        "/dir/", "<a href=\"b.html\">B</a>",
        "/dir/b.html", "<a href=\"../a.html#top\">back</a>",
        "/private/open.html", "open",
        "/private/secret.html", "secret",
        "/logo.png", "png");

    /**
     * The handler reads this field on every request, so a test that assigns new pages before it
     * crawls changes what is served.
     */
    private Map<String, String> pages = PAGES;
    private HttpServer server;
    /**
     * The server threads add to this list while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private String site;

    @BeforeEach
    void serveSite() throws Exception {
        // Port 0 asks the system for any free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // The path is recorded before any other step, so slow, missing and HEAD requests all
            // count in the contains checks.
            requests.add(path);
            byte[] body = pages.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            if (path.equals("/slow.html")) {
                // The exchange is never closed, so the request stays open, and the second test
                // must still finish inside its 60-second limit.
                return; // accepted, never answered
            }
            if (path.equals("/old.html")) {
                exchange.getResponseHeaders().add("Location", "/dir/");
                // A length of -1 sends the 301 with no body.
                exchange.sendResponseHeaders(301, -1);
            } else {
                // A path not in the map gets a 404 with an empty body; a HEAD request gets -1,
                // meaning headers only.
                exchange.sendResponseHeaders(pages.containsKey(path) ? 200 : 404, head ? -1 : body.length);
                if (!head) exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The seed has no trailing slash, so row keys below are built as site plus a path that
        // starts with "/".
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopSite() {
        server.stop(0);
    }

    @Test
    void crawlsTheSiteByItsLinksRobotsAndRedirects(@TempDir Path folder) throws Exception {
        KVSClient kvs = new KVSClient(folder.toString());
        FlameContext context = new FlameContext(kvs);

        Crawler.run(context, new String[] {site});

        assertEquals("OK\n", context.getOutput());
        // Each of these pages is expected to be fetched with status 200 and its exact body stored,
        // under the key Hasher.hash(site + path).
        for (String path : List.of("/", "/a.html", "/dir/", "/dir/b.html", "/private/open.html")) {
            Row row = kvs.getRow("pt-crawl", Hasher.hash(site + path));
            assertEquals(site + path, row.get("url"));
            assertEquals("200", row.get("responseCode"));
            assertEquals(PAGES.get(path), row.get("page"));
        }
        // Because requests also records HEAD, these checks show the disallowed page and the image
        // were never asked for in any form.
        assertFalse(requests.contains("/private/secret.html"));
        assertFalse(requests.contains("/logo.png"));
        Row a = kvs.getRow("pt-crawl", Hasher.hash(site + "/a.html"));
        assertEquals(site + "/copy.html", a.get("canonicalURL"));
        // The link text "A" from the root page is expected in a column named "anchors:" followed
        // by the linking URL.
        assertEquals("A", a.get("anchors:" + site + "/"));
        // The duplicate page is expected to have no page column.
        assertNull(kvs.get("pt-crawl", Hasher.hash(site + "/copy.html"), "page"));
        // The redirect itself is expected to be stored with status 301.
        assertEquals("301", kvs.getRow("pt-crawl", Hasher.hash(site + "/old.html")).get("responseCode"));
    }

    @Test
    void goesOnPastLinksThatFailAndRulesBeforeAnyAgent(@TempDir Path folder) throws Exception {
        // The socket is closed again at once, so nothing listens on this port and the "gone" link
        // cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Here the Disallow line comes before any User-agent line. The root links to an empty
        // href, a name with a space, the page that never answers, the closed port, and b.html.
        pages = Map.of(
            "/robots.txt", "Disallow: /private\nUser-agent: *\nCrawl-delay: 0\n",
            "/", "<a href=\"\">self</a> <a href=\"a b.html\">space</a> <a href=\"slow.html\">slow</a>"
                + " <a href=\"http://localhost:" + closedPort + "/\">gone</a> <a href=\"b.html\">B</a>"
                + " <a href=\"private/x.html\">x</a>",
            "/b.html", "<a href=\"c.html\">C</a>",
            "/c.html", "C",
            "/private/x.html", "x");
        KVSClient kvs = new KVSClient(folder.toString());

        // The crawl reaches c.html only through b.html, so finding it stored shows the crawl went
        // on past every failing link.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Crawler.run(new FlameContext(kvs), new String[] {site}));

        assertEquals("C", kvs.getRow("pt-crawl", Hasher.hash(site + "/c.html")).get("page"));
        assertTrue(requests.contains("/slow.html"));
        assertFalse(requests.contains("/private/x.html"));
    }

    @Test
    void aBlacklistTableKeepsItsURLsOut(@TempDir Path folder) throws Exception {
        KVSClient kvs = new KVSClient(folder.toString());
        Row patterns = new Row("1");
        // The column holds comma-separated wildcard patterns; the second one matches old.html on
        // any port.
        patterns.put("pattern", "*/nothing,http://127.0.0.1:*/old.html");
        kvs.putRow("blacklist", patterns);
        try {
            Crawler.run(new FlameContext(kvs), new String[] {site, "blacklist"});
        }
        finally {
            // blacklistPatterns is static and is cleared through reflection in the finally block,
            // so these patterns do not carry over into other tests run in the same JVM.
            Field blacklist = Crawler.class.getDeclaredField("blacklistPatterns");
            blacklist.setAccessible(true);
            ((List<?>) blacklist.get(null)).clear();
        }

        assertTrue(requests.contains("/a.html"));
        assertFalse(requests.contains("/old.html"));
        // /dir/ is linked only through old.html's redirect, so blocking old.html is expected to
        // keep /dir/ out as well.
        assertFalse(requests.contains("/dir/"));
    }

    @Test
    void refusesAMissingSeedAndTooManyArguments(@TempDir Path folder) {
        FlameContext none = new FlameContext(new KVSClient(folder.toString()));
        // With no arguments, and below with three, only the error line is expected, and the server
        // must receive no request at all.
        Crawler.run(none, new String[0]);
        assertEquals("Error: Missing the seed URL!\n", none.getOutput());
        FlameContext three = new FlameContext(new KVSClient(folder.toString()));
        Crawler.run(three, new String[] {site, "blacklist", "more"});
        assertEquals("Error: More than one seed URL provided!\n", three.getOutput());
        assertTrue(requests.isEmpty());
    }

    @Test
    void normalizesDefaultPortsFragmentsAndOtherSchemes() {
        // These cases expect the default port to be added for https (443) and for a relative link
        // (80). A bare fragment is expected to give the base unchanged. A mailto link is expected
        // to give null, and so is a path that climbs above the root.
        assertEquals("https://example.com:443/x", Crawler.normalizeURL(null, "https://example.com/x"));
        assertEquals("http://example.com:80/a/c.html", Crawler.normalizeURL("http://example.com/a/b.html", "c.html"));
        assertEquals("http://example.com/a/b.html", Crawler.normalizeURL("http://example.com/a/b.html", "#top"));
        assertNull(Crawler.normalizeURL("http://example.com/a/b.html", "mailto:x@y.z"));
        assertNull(Crawler.normalizeURL("http://example.com/a/b.html", "../../c.html"));
    }
}
