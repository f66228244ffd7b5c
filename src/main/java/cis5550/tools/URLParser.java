package cis5550.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a URL into {protocol, host, port, path}; each part is null where the URL has none.
 */
public class URLParser {
    private static final Pattern SCHEME = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*):(.*)", Pattern.DOTALL);

    public static String[] parseURL(String url) {
        String[] result = new String[4];
        Matcher matcher = SCHEME.matcher(url);
        if (!matcher.matches()) {
            // A relative link has only its path.
            result[3] = url;
            return result;
        }
        result[0] = matcher.group(1);
        String rest = matcher.group(2);
        if (!rest.startsWith("//")) {
            // A scheme without a host, such as "mailto:x@y.z".
            result[3] = rest;
            return result;
        }
        rest = rest.substring(2);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        result[3] = slash < 0 ? "/" : rest.substring(slash);
        int colon = authority.lastIndexOf(':');
        if (colon < 0) {
            result[1] = authority;
        } else {
            result[1] = authority.substring(0, colon);
            result[2] = authority.substring(colon + 1);
        }
        return result;
    }
}
