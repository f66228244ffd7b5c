package cis5550.jobs;

import cis5550.flame.FlameContext;
import cis5550.flame.FlameRDD;
import cis5550.kvs.KVSClient;
import cis5550.kvs.Row;
import cis5550.tools.Hasher;
import cis5550.tools.URLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Crawler {
    private static final String USER_AGENT = "cis5550-crawler";
    private static final String CRAWL_TABLE = "pt-crawl";
    private static final String HOST_TABLE = "hosts";
    private static final String HASH_TABLE = "hash";
    /**
     * Group 1 captures a double-quoted href value and group 2 the text up to the first following
     * closing anchor tag. DOTALL lets that text span lines. Single-quoted or unquoted href values
     * don't match, so those links are never seen.
     */
    private static final Pattern ANCHOR_PATTERN = Pattern.compile("<a\\s+(?:[^>]*?\\s+)?href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final int DEFAULT_HTTPS = 443;
    private static final int DEFAULT_HTTP = 80;
    /**
     * For these statuses the Location header is queued instead of a page being fetched; any other
     * non-200 status is only recorded in the row.
     */
    private static final Set<Integer> REDIRECT_CODES = new HashSet<>(Arrays.asList(301, 302, 303, 307, 308));
    /**
     * Pause between whole crawl rounds; this is separate from the per-host delay read from
     * robots.txt.
     */
    private static final long RATE_LIMIT_MS = 1000;
    private static final String ROBOT_EXCLUSION_URL = "/robots.txt";
    /**
     * Used as both the connect and the read timeout on every HEAD and GET request; a timeout
     * throws and drops the URL in the caller.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Filled in run before the first flatMap; the lambda carries the list and sets it again where it
     * runs, so workers in other processes read the same patterns.
     */
    private static List<Pattern> blacklistPatterns = new ArrayList<>();

    /**
     * One Allow or Disallow line from robots.txt: its kind and the path prefix it applies to.
     */
    private static class RobotsProtocol {
        enum Type {ALLOW, DISALLOW}
        Type type;
        String path;
        double crawlDelay;
        RobotsProtocol(Type type, String path) {
            this.type = type;
            this.path = path;
        }
    }

    /**
     * Rules are keyed by the exact user-agent string given in the file, and rules before any
     * User-agent line count for "*"; keys such as Disallow are compared case-insensitively.
     */
    private static class RobotsTxtParser {
        /**
         * Each agent's rules are kept in file order, which matters because isAllowed stops at the
         * first matching prefix.
         */
        Map<String, List<RobotsProtocol>> userAgentsRules;
        double defaultCrawlDelay;
        public RobotsTxtParser() {
            userAgentsRules = new HashMap<>();
            defaultCrawlDelay = 1.0; // default crawl delay in seconds
        }

        /**
         * Lines are split on "\n" and trimmed, so "\r\n" endings also work. Splitting on the first
         * colon keeps later colons in the value, so "Disallow: /a:b" gives the path "/a:b".
         * Calling parse again on the same object appends to the existing rules.
         */
        public void parse(String content) {
            String currentUserAgent = "*";
            // Creates the "*" list up front so a Disallow or Allow line before any User-agent line
            // has a list to go into.
            userAgentsRules.putIfAbsent(currentUserAgent, new ArrayList<>());

            String[] lines = content.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) continue;

                String[] parts = line.split(":", 2);
                if (parts.length < 2) continue;
                String key = parts[0].trim();
                String value = parts[1].trim();
                switch (key.toLowerCase()) {
                    case "user-agent" -> {
                        currentUserAgent = value;
                        // A second group for the same agent adds to its existing list rather than
                        // replacing it.
                        userAgentsRules.putIfAbsent(currentUserAgent, new ArrayList<>());
                    }
                    case "disallow" -> {
                        List<RobotsProtocol> protocolList = userAgentsRules.get(currentUserAgent);
                        protocolList.add(new RobotsProtocol(RobotsProtocol.Type.DISALLOW, value));
                    }
                    case "allow" -> {
                        List<RobotsProtocol> protocolList = userAgentsRules.get(currentUserAgent);
                        protocolList.add(new RobotsProtocol(RobotsProtocol.Type.ALLOW, value));
                    }
                    // The delay applies to the whole file, not just the current agent group; a
                    // later line overrides an earlier one, and negative or unreadable values are
                    // ignored.
                    case "crawl-delay" -> {
                        double delay = this.defaultCrawlDelay;
                        try {
                            delay = Double.parseDouble(value);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (delay >= 0) this.defaultCrawlDelay = delay;
                    }
                }
            }
        }

        /**
         * If the given agent has its own group, only that group is used and the "*" rules are
         * ignored. Example: with rules [Disallow /private, Allow /private/pub] in that order,
         * "/private/pub/x" is disallowed, because the Disallow prefix matches first.
         */
        public boolean isAllowed(String url, String userAgent) {
            List<RobotsProtocol> rules = userAgentsRules.getOrDefault(userAgent, userAgentsRules.get("*"));
            if (rules != null) {
                for (RobotsProtocol rule : rules) {
                    String pattern = rule.path;
                    String[] parsedUrl = URLParser.parseURL(url);
                    String crawlLocation = parsedUrl[3];
                    // The first rule whose path is a prefix of the URL's path decides; an empty
                    // path ("Disallow:" alone) matches nothing.
                    if (crawlLocation != null && !pattern.isEmpty() && crawlLocation.startsWith(pattern)) {
                        return rule.type == RobotsProtocol.Type.ALLOW;
                    }
                }
            }
            // No rules for the agent, or no rule whose prefix matches, means the URL may be
            // crawled.
            return true;
        }
    }

    /**
     * A row's "pattern" column can hold several comma-separated wildcards; each is compiled and
     * appended to the static list. A scan error, or a pattern that fails to compile, stops loading
     * there and keeps what was already added.
     */
    private static void loadBlacklistPatterns(KVSClient client, String table) {
        try {
            Iterator<Row> rows = client.scan(table);
            while (rows.hasNext()) {
                Row r = rows.next();
                String pattern = r.get("pattern");
                if (pattern != null) {
                    String[] patterns = pattern.split(",");
                    for (String p : patterns) {
                        String escapedPattern = convertWildcardToRegex(p);
                        Pattern compiledPattern = Pattern.compile(escapedPattern);
                        blacklistPatterns.add(compiledPattern);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is anchored at both ends, so the whole URL must match. Example: "*.pdf" becomes
     * "^.*\.pdf$" and "page?.html" becomes "^page.\.html$". Characters other than the four handled
     * here are copied as they are, so they keep their regex meaning.
     */
    private static String convertWildcardToRegex(String wildcard) {
        StringBuilder regex = new StringBuilder(wildcard.length());
        regex.append('^');
        for (int i = 0, length = wildcard.length(); i < length; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    regex.append(".*");
                    break;
                case '?':
                    regex.append(".");
                    break;
                case '.':
                    regex.append("\\.");
                    break;
                case '\\':
                    regex.append("\\\\");
                    break;
                default:
                    regex.append(c);
            }
        }
        regex.append('$');
        return regex.toString();
    }

    public static boolean isUrlBlacklisted(String url) {
        for (Pattern pattern : blacklistPatterns) {
            if (pattern.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * args[0] is the seed URL; an optional args[1] names a KVS table whose rows hold blacklist
     * patterns.
     */
    public static void run(FlameContext context, String[] args) {
        if (args.length == 0) {
            context.output("Error: Missing the seed URL!\n");
            return;
        }
        if (args.length > 2) {
            context.output("Error: More than one seed URL provided!\n");
            return;
        }

        // crawling begins
        context.output("OK\n");

        // parallelize the seed URL
        List<String> urlList = new ArrayList<>();
        // With no base URL, only the absolute branch of normalizeURL can work, so the seed must be
        // a full http or https URL; it gains an explicit port here.
        String startUrl = normalizeURL(null, args[0]);

        if (args.length == 2) {
            KVSClient kvs = context.getKVS();
            // Patterns are loaded once, on the coordinator, before the first round starts.
            loadBlacklistPatterns(kvs, args[1]);
        }
        List<Pattern> patterns = blacklistPatterns;

        urlList.add(startUrl);
        FlameRDD urlQueue;

        try {
            urlQueue = context.parallelize(urlList);
            // Each pass replaces the queue with the URLs the previous round returned, including
            // deferred and redirected ones; the crawl ends when a round returns none.
            while (urlQueue != null && urlQueue.count() != 0) {
                urlQueue = urlQueue.flatMap((FlameRDD.StringToIterable & Serializable) url -> {
                    blacklistPatterns = patterns;
                    List<String> links = new ArrayList<>();
                    // A URL that is malformed or whose host fails or times out is dropped, and
                    // the crawl goes on with the rest.
                    try {
                        KVSClient kvs = context.getKVS();
                        // Rows are keyed by the hash of the normalized URL, the same key
                        // extractURLsAndAnchors and crawlPage use for their lookups.
                        String urlHash = Hasher.hash(url);

                        // check if row already exists in crawl table
                        byte[] pageExists = kvs.get(CRAWL_TABLE, urlHash, "page");
                        // Tests the "page" column rather than whether the row exists, because
                        // anchor text from other pages may already have created a row for this URL
                        // without it ever being fetched.
                        if (pageExists != null) return new ArrayList<>();

                        // Reusing the stored row keeps any anchor columns written earlier when
                        // this row is saved again.
                        Row row = kvs.getRow(CRAWL_TABLE, urlHash);
                        if (row == null) {
                            row = new Row(urlHash);
                        }
                        row.put("url", url);
                        // Building the URI throws on a malformed URL, which sends it to the catch
                        // below before any request is made.
                        URL u = new URI(url).toURL();
                        if (isUrlBlacklisted(url)) {
                            return links;
                        }

                        // apply handle robots exclusion and check for robot's protocol and crawlDelay time limitation
                        handleRobotExclusionProtocol(kvs, url);
                        RobotsTxtParser parser = new RobotsTxtParser();
                        // This must run before rateLimitingCheck: it parses the cached robots.txt
                        // into the parser, and the rate check reads the parser's crawl delay.
                        // Without it the 1-second default would apply.
                        if (!robotsProtocolCheck(kvs, parser, url)) {
                            return links;
                        }
                        if (!rateLimitingCheck(kvs, url, parser)) {
                            // The host was contacted too recently, so the URL is returned
                            // unchanged and retried in the next round, after the sleep.
                            links.add(url);
                            return links;
                        }

                        // HEAD first lets the type and length be recorded, and non-200 answers
                        // handled, without downloading a body.
                        HttpURLConnection connection = createConnectionForHeadRequest(u);
                        // Redirects are not followed automatically, so the target goes through
                        // normalization and every check as a newly queued URL.
                        connection.setInstanceFollowRedirects(false);
                        // The timestamp is written once the HEAD connects, so the host's delay
                        // counts from this request; the GET that follows is not rate limited on
                        // its own.
                        updateLastAccessedTime(kvs, url);

                        int code = connection.getResponseCode();
                        String contentType = connection.getContentType();
                        if (contentType != null) {
                            row.put("contentType", contentType);
                        }

                        long contentLength = connection.getContentLengthLong();
                        // getContentLengthLong gives -1 when the server sends no length, and -1 is
                        // stored as it is.
                        row.put("length", String.valueOf(contentLength));

                        // On a non-200 HEAD, the row is saved with the status and, for a redirect,
                        // the Location target is queued; no GET is sent.
                        if (code != 200) {
                            row.put("responseCode", String.valueOf(code));
                            kvs.putRow(CRAWL_TABLE, row);
                            if (REDIRECT_CODES.contains(code)) {
                                handleRedirects(connection, links, url);
                            }
                            connection.disconnect();
                            return links;
                        }
                        connection.disconnect();

                        // conditions are fulfilled, proceed to crawl whole page and recursively add links to continue crawling new URLs
                        connection = createConnectionForGetRequest(u);
                        connection.setInstanceFollowRedirects(false);

                        // update responseCode
                        code = connection.getResponseCode();
                        // The GET status replaces the HEAD status, since the two requests can
                        // differ.
                        row.put("responseCode", String.valueOf(code));

                        if (code == 200) {
                            // crawlPage saves the row itself, and only when the content has not
                            // been seen before.
                            links = crawlPage(connection, context, url, kvs, row);
                        } else {
                            kvs.putRow(CRAWL_TABLE, row);
                            if (REDIRECT_CODES.contains(code)) {
                                handleRedirects(connection, links, url);
                            }
                        }
                        connection.disconnect();
                        return links;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return new ArrayList<>();
                    }
                });
                Thread.sleep(RATE_LIMIT_MS);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the robots.txt cached in the host's row; a host with an empty row, because its fetch
     * failed or returned non-200, has no rules and is allowed. A URL with no host, or a KVS read
     * error, is denied.
     */
    private static boolean robotsProtocolCheck(KVSClient kvs, RobotsTxtParser parser, String url) {
        String[] parsedUrl = URLParser.parseURL(url);
        String host = parsedUrl[1];
        if (host == null) return false;
        try {
            byte[] rule = kvs.get(HOST_TABLE, host, "robotExclusionProtocol");
            if (rule != null) {
                parser.parse(new String(rule, StandardCharsets.UTF_8));
            }
            return parser.isAllowed(url, USER_AGENT);
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches robots.txt at most once per host: any existing hosts row skips the fetch, including
     * one made only by updateLastAccessedTime. A non-200 answer stores an empty row so the host is
     * not asked again. An unreachable host throws to the caller, and a failed row read leaves r
     * null, so the fetch is tried.
     */
    private static void handleRobotExclusionProtocol(KVSClient client, String url) throws Exception {
        String[] parsedURL = URLParser.parseURL(url);
        if (parsedURL[0] == null || parsedURL[1] == null || parsedURL[2] == null) {
            return;
        }
        String host = parsedURL[1];
        Row r = null;
        try {
            r = client.getRow(HOST_TABLE, host);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (r != null) return;
        r = new Row(host);

        parsedURL[3] = ROBOT_EXCLUSION_URL;
        StringBuilder b = new StringBuilder();
        b.append(parsedURL[0] + "://");
        b.append(parsedURL[1] + ":" + parsedURL[2]);
        b.append(parsedURL[3]);
        String rulesUrl = b.toString();
        URL u = new URI(rulesUrl).toURL();

        HttpURLConnection connection = createConnectionForGetRequest(u);
        if (connection.getResponseCode() == 200) {
            try (InputStream in = connection.getInputStream()) {
                byte[] rules = in.readAllBytes();
                r.put("robotExclusionProtocol", rules);
                client.putRow(HOST_TABLE, r);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            client.putRow(HOST_TABLE, r);
        }
        connection.disconnect();
    }

    /**
     * connect() is called before returning, so connection failures surface here and not at the
     * first read.
     */
    private static HttpURLConnection createConnectionForGetRequest(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.connect();
        return connection;
    }

    private static HttpURLConnection createConnectionForHeadRequest(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.connect();
        return connection;
    }

    /**
     * Stores epoch milliseconds as a decimal string, the format rateLimitingCheck parses.
     */
    private static void updateLastAccessedTime(KVSClient kvs, String url) {
        String[] parsedUrl =  URLParser.parseURL(url);
        String host = parsedUrl[1];
        if (host == null) return;
        try {
            Row r = kvs.getRow(HOST_TABLE, host);
            if (r == null) r = new Row(host);
            r.put("lastAccessedTime", String.valueOf(System.currentTimeMillis()));
            kvs.putRow(HOST_TABLE, r);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows the request when the host has no timestamp or more than the crawl delay has passed.
     * Example: delay 2.5 s and last access 1800 ms ago gives 1800 > 2500, false, so the URL is
     * deferred. An unreadable timestamp or a KVS error also allows it.
     */
    private static boolean rateLimitingCheck(KVSClient kvs, String url, RobotsTxtParser parser) {
        String[] parsedUrl = URLParser.parseURL(url);
        String host = parsedUrl[1];
        if (host == null) return true;
        try {
            byte[] time = kvs.get(HOST_TABLE, host, "lastAccessedTime");
            if (time == null) return true;
            long lastAccessedTime = Long.parseLong(new String(time, StandardCharsets.UTF_8));
            if (System.currentTimeMillis() - lastAccessedTime > parser.defaultCrawlDelay * 1000) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * A relative Location is resolved against the URL that redirected; one that normalizes to null,
     * such as an image or another scheme, is not queued.
     */
    private static void handleRedirects(HttpURLConnection connection, List<String> links, String url) {
        String locationHeader = connection.getHeaderField("Location");
        if (locationHeader != null) {
            String normalizedUrl = normalizeURL(url, locationHeader);
            if (normalizedUrl != null) links.add(normalizedUrl);
        }
    }

    /**
     * Each link is normalized against the page URL and dropped if it is null, repeated,
     * blacklisted or disallowed by its own host's robots.txt. For each kept link, the anchor text
     * goes into the target's pt-crawl row under "anchors:" plus the page URL, so each linking page
     * has its own column and a re-crawl overwrites it. Because repeats are skipped early, only the
     * first anchor text for a URL on a page is kept. The returned list follows HashSet order, not
     * page order.
     */
    public static List<String> extractURLsAndAnchors(KVSClient client, String html, String url) throws Exception {
        Set<String> ret = new HashSet<>();
        Matcher matcher = ANCHOR_PATTERN.matcher(html);

        // map URL to its related anchor texts
        Map<String, List<String>> urlToAnchors = new HashMap<>();

        while (matcher.find()) {
            String link = matcher.group(1);
            String normalizedUrl = normalizeURL(url, link);
            if (normalizedUrl == null) continue;
            if (ret.contains(normalizedUrl)) continue;
            if (isUrlBlacklisted(normalizedUrl)) continue;

            // Fetches robots.txt for every new host linked from the page, so a page linking many
            // hosts causes that many requests. A link whose host can't be reached is skipped.
            try {
                handleRobotExclusionProtocol(client, normalizedUrl);
            }
            catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            RobotsTxtParser parser = new RobotsTxtParser();
            if (!robotsProtocolCheck(client, parser, normalizedUrl)) {
                continue;
            }

            ret.add(normalizedUrl);

            // The anchor text is stored raw, with any inner tags, only trimmed.
            String anchorText = matcher.group(2).trim();
            urlToAnchors.computeIfAbsent(normalizedUrl, k -> new ArrayList<>()).add(anchorText);
        }

        for (Map.Entry<String, List<String>> entry : urlToAnchors.entrySet()) {
            String key = entry.getKey();
            String anchorText = String.join(" ", entry.getValue());
            String columnKey = "anchors:" + url;
            String hash = Hasher.hash(key);
            Row row = client.getRow(CRAWL_TABLE, hash);
            if (row == null) {
                row = new Row(hash);
            }
            row.put(columnKey, anchorText);
            client.putRow(CRAWL_TABLE, row);
        }
        return new ArrayList<>(ret);
    }

    /**
     * The body is hashed to find duplicate content. The first URL with a given content stores its
     * hash row and page, and its links are returned. A later URL with the same content is not
     * stored; it is appended, newline-separated, to the "canonicalURL" column of the first URL's
     * row, and it yields no links. Any failure returns no links.
     */
    private static List<String> crawlPage(HttpURLConnection connection, FlameContext context, String url, KVSClient kvs, Row row) {
        try (InputStream in = connection.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            if (bytes == null) return new ArrayList<>();

            String html = new String(bytes, StandardCharsets.UTF_8);
            String hashContent = Hasher.hash(html);

            // check for content seen
            Row hashRow = kvs.getRow(HASH_TABLE, hashContent);
            if (hashRow == null) {
                // write url in hash table
                Row r = new Row(hashContent);
                r.put("url", url);
                kvs.putRow(HASH_TABLE, r);

                // write page in pt-crawl
                row.put("page", bytes);
                kvs.putRow(CRAWL_TABLE, row);

                // return the extracted links from this page for continuing the crawling cycle
                return extractURLsAndAnchors(kvs, html, url);
            }
            else {
                String existingURL = hashRow.get("url");
                // Finds the first URL's row by hashing the URL saved in the hash table, the same
                // key run used for it.
                Row existingRow = kvs.getRow(CRAWL_TABLE, Hasher.hash(existingURL));
                if (existingRow != null) {
                    String canonicalURL = existingRow.get("canonicalURL");
                    if (canonicalURL == null) existingRow.put("canonicalURL", url);
                    else {
                        existingRow.put("canonicalURL", canonicalURL + "\n" + url);
                    }

                    kvs.putRow(CRAWL_TABLE, existingRow);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static String normalizeURL(String firstUrl, String secondUrl) {
        String[] first = null;
        if (firstUrl != null) {
            first = URLParser.parseURL(firstUrl);
        }

        StringBuilder b = new StringBuilder();
        int index = secondUrl.indexOf('#'); // get rid of fragments
        // A link that is only "#frag", or empty, returns the base URL unchanged.
        if (index > 0) {
            secondUrl = secondUrl.substring(0, index);
        }
        else if (index == 0 || secondUrl.isEmpty()) { // link is just a fragment of the absolute link
            return firstUrl;
        }

        String[] second = URLParser.parseURL(secondUrl);
        if (second[0] == null) { // link does not contain protocol, host and port
            // check for valid endings
            String protocol = first[0];
            String path = second[3];
            String parentPath = first[3];

            // A relative link takes its scheme from the base, so the base's scheme is the one
            // tested.
            if (!protocolCheck(protocol)) return null;
            if (invalidEnding(path)) return null;

            if (first[2] == null) {
                first[2] = String.valueOf(protocol.equalsIgnoreCase("http") ? DEFAULT_HTTP : DEFAULT_HTTPS);
            }
            
            if (path == null || parentPath == null) return null;

            String[] segments = parentPath.split("/", -1);
            // A path starting with '/' replaces the whole base path.
            if (path.charAt(0) == '/') {
                first[3] = path;
            } else {
                // Only leading "../" steps are counted; a later "../" or any "./" stays in the
                // path as it is.
                int suffix = path.indexOf("../");
                int cnt = 0;
                while (suffix == 0) {
                    cnt++;
                    path = path.substring(suffix + 3);
                    suffix = path.indexOf("../");
                }
    
                // The base's last segment, the file name, is always dropped. For base "/a/b.html",
                // split gives ["", "a", "b.html"], so only one "../" is allowed and "c.html"
                // becomes "/a/c.html". A folder base such as "/dir/" keeps its empty last segment,
                // ["", "dir", ""], so "c.html" becomes "/dir/c.html".
                if (cnt >= segments.length - 1) return null;
                StringBuilder pathBuilder = new StringBuilder();
                // Keeps all but the last cnt+1 base segments. Example: base "/a/b/c.html" splits
                // into ["", "a", "b", "c.html"]; "../d.html" gives cnt 1, so i runs to 2 and the
                // result is "/a/d.html".
                for (int i = 0; i < segments.length - cnt - 1; i++) {
                    pathBuilder.append(segments[i] + "/");
                }
                pathBuilder.append(path);
                first[3] = pathBuilder.toString();
            }

            b.append(first[0] + "://");
            b.append(first[1] + ":" + first[2]);
            b.append(first[3]);
        } else {
            // check for valid endings
            String protocol = second[0];
            String path = second[3];
            if (!protocolCheck(protocol)) return null;
            if (invalidEnding(path)) return null;
            if (second[2] == null) {
                second[2] = String.valueOf(protocol.equalsIgnoreCase("http") ? DEFAULT_HTTP : DEFAULT_HTTPS);
            }
            
            b.append(second[0] + "://");
            b.append(second[1] + ":" + second[2]);
            b.append(second[3]);
        }
        return b.toString();
    }

    /**
     * The test is case-sensitive, so ".JPG" or ".PNG" paths are not filtered.
     */
    private static boolean invalidEnding(String path) {
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".gif") || path.endsWith(".png") || path.endsWith(".txt");
    }

    /**
     * Case-insensitive, so "HTTP" and "Https" are accepted as well.
     */
    private static boolean protocolCheck(String protocol) {
        return protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https");
    }
}
