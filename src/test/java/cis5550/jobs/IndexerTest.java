/*
 * Fills pt-crawl with two pages and one row that has no columns, runs Indexer.run, and checks the
 * pt-index rows. Each index row holds URLs and word positions under the column "value", both for
 * words as written and for their stems.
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

class IndexerTest {
    @Test
    void indexesWordsAndStemsWithTheirPositions(@TempDir Path folder) throws Exception {
        KVSClient kvs = new KVSClient(folder.toString());
        // Tags turn into spaces before the words are counted, which gives the positions described
        // in the comment below.
        putPage(kvs, "http://site.test:80/a.html", "<p>Dogs running</p> run");
        putPage(kvs, "http://site.test:80/b.html", "<b>run</b>");
        // This row has neither a url nor a page column, and the run is still expected to finish
        // with "OK".
        kvs.putRow("pt-crawl", new Row(Hasher.hash("http://site.test:80/anchors-only.html")));
        FlameContext context = new FlameContext(kvs);

        Indexer.run(context, new String[0]);

        // The output is expected without a trailing newline.
        assertEquals("OK", context.getOutput());
        // " dogs running  run": dogs at 2, running at 3, run at 5; the page with more hits comes first.
        assertEquals("http://site.test:80/a.html:3 5,http://site.test:80/b.html:2", kvs.getRow("pt-index", "run").get("value"));
        // "running" stems to "run", so its position 3 also appears in the run row above.
        assertEquals("http://site.test:80/a.html:3", kvs.getRow("pt-index", "running").get("value"));
        assertEquals("http://site.test:80/a.html:2", kvs.getRow("pt-index", "dogs").get("value"));
        // The stem "dog" gets the same list as "dogs", because it occurs only there.
        assertEquals("http://site.test:80/a.html:2", kvs.getRow("pt-index", "dog").get("value"));
    }

    private static void putPage(KVSClient kvs, String url, String page) throws Exception {
        Row row = new Row(Hasher.hash(url));
        row.put("url", url);
        row.put("page", page);
        kvs.putRow("pt-crawl", row);
    }
}
