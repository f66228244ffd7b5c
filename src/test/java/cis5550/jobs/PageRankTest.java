/*
 * Builds a three-page link graph in pt-crawl, runs PageRank.run with a convergence threshold, and
 * checks the ranks stored in pt-pageranks. It also checks the error output when no threshold is
 * given.
 */
package cis5550.jobs;

import cis5550.flame.FlameContext;
import cis5550.kvs.KVSClient;
import cis5550.kvs.Row;
import cis5550.tools.Hasher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PageRankTest {
    /**
     * The port is written out and the path ends with "/", so SITE + path gives the same URL
     * strings used as row keys and in the "url" column.
     */
    private static final String SITE = "http://site.test:80/";

    @Test
    void ranksASmallLinkGraph(@TempDir Path folder) throws Exception {
        KVSClient kvs = new KVSClient(folder.toString());
        // The host's robots.txt row is there already, so no page is fetched.
        kvs.putRow("hosts", new Row("site.test"));
        // Both links resolve to pages on SITE, so a.html splits its rank in half between b.html
        // and c.html.
        putPage(kvs, "a.html", "<a href=\"b.html\">b</a> <a href=\"/c.html\">c</a>");
        putPage(kvs, "b.html", "<a href=\"c.html\">c</a>");
        putPage(kvs, "c.html", "<a href=\"a.html\">a</a>");
        FlameContext context = new FlameContext(kvs);

        // The only argument is the threshold.
        PageRank.run(context, new String[] {"0.0001"});

        // A = 0.15 + 0.85 C, B = 0.15 + 0.85 A / 2, C = 0.15 + 0.85 (A / 2 + B)
        assertEquals("OK", context.getOutput());
        // The three equations give C = 1.19220, then A = 0.15 + 0.85 × 1.19220 = 1.16337, then B =
        // 0.15 + 0.85 × 0.58169 = 0.64443. The three ranks sum to about 3, one per page, and each
        // is checked within 0.001.
        assertEquals(1.16337, rank(kvs, "a.html"), 0.001);
        assertEquals(0.64443, rank(kvs, "b.html"), 0.001);
        assertEquals(1.19220, rank(kvs, "c.html"), 0.001);
    }

    @Test
    void refusesToRunWithoutAThreshold(@TempDir Path folder) throws Exception {
        KVSClient kvs = new KVSClient(folder.toString());
        FlameContext context = new FlameContext(kvs);

        // With no threshold, the run is expected to write only the syntax message, with no
        // trailing newline.
        PageRank.run(context, new String[0]);

        assertEquals("Wrong args input! Syntax: FlameSubmit <server> <jarFile> <className> <threshold> (<prob>)", context.getOutput());
        // getRow returns null when no row file exists, so this check shows the state table was
        // left untouched.
        assertNull(kvs.getRow("state", "anything"));
    }

    private static void putPage(KVSClient kvs, String path, String page) throws Exception {
        Row row = new Row(Hasher.hash(SITE + path));
        row.put("url", SITE + path);
        row.put("page", page);
        kvs.putRow("pt-crawl", row);
    }

    private static double rank(KVSClient kvs, String path) throws Exception {
        // The rank column holds the number as text.
        return Double.parseDouble(kvs.getRow("pt-pageranks", Hasher.hash(SITE + path)).get("rank"));
    }
}
