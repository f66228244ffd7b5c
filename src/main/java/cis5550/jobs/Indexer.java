/*
 * Builds an inverted index from crawled pages: for each word, and for its Porter stem when that
 * differs, it records which page URLs contain it and at which word positions. Pages are read from
 * pt-crawl and split into (word, "url:position") pairs by extractWords, then joined per word by
 * foldByKey. The joined data is collected on the coordinator, where postProcessAggregatedData
 * groups and sorts each word's postings. The result is parallelized again and saved to pt-index
 * with the word as the row key.
 */
package cis5550.jobs;

import cis5550.external.PorterStemmer;
import cis5550.flame.FlameContext;
import cis5550.flame.FlamePair;
import cis5550.flame.FlamePairRDD;
import cis5550.flame.FlameRDD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Indexer {

    private static final String CRAWL_TABLE = "pt-crawl";
    private static final String INDEX_TABLE = "pt-index";
    private static final Pattern SPACE = Pattern.compile(" ");
    private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[\\r\\n\\t]");
    private static final Pattern TAGS = Pattern.compile("<.+?>");
    private static final Pattern PUNCTUATION = Pattern.compile("\\p{Punct}");

    public static void run(FlameContext context, String[] args) throws Exception {
        // Rows without both a url and a page map to null. Each row becomes "url,page" and is split
        // again at the first comma, so commas inside the page body stay in the page.
        FlameRDD indexRDD = context.parallelize(postProcessAggregatedData(context.parallelize(context.fromTable(CRAWL_TABLE, (FlameContext.RowToString & Serializable) r -> {
            String url = r.get("url");
            String page = r.get("page");
            if (url == null || page == null) return null;
            return (url + "," + page);
        }).collect())
        .mapToPair((FlameRDD.StringToPair & Serializable) line -> new FlamePair(line.split(",", 2)[0], line.split(",", 2)[1]))
        .flatMapToPair((FlamePairRDD.PairToPairIterable & Serializable) pair -> extractWords(pair))
        .foldByKey("", (FlamePairRDD.TwoStringsToString & Serializable) (s1, s2) -> {
            if (s1.isEmpty()) return s2;
            return s1 + "," + s2;
        })));

        // Each entry "word::postings" is split at the first "::" into the row key and its value;
        // an entry with no "::" gets an empty value.
        indexRDD.mapToPair((FlameRDD.StringToPair & Serializable) word -> {
            String[] splitWord = word.split("::", 2);
            return new FlamePair(splitWord[0], splitWord.length > 1 ? splitWord[1] : "");
        }).saveAsTable(INDEX_TABLE);
        context.output("OK");
    }

    /**
     * Tags, punctuation and \r\n\t become spaces, the text is lowercased and then split on single
     * spaces. Positions are 1-based indexes into that split and count the empty tokens left by
     * repeated spaces. Example: "<p>Hi, there</p>" becomes " hi  there ", which splits to ["",
     * "hi", "", "there"], so hi is at 2 and there is at 4.
     */
    private static List<FlamePair> extractWords(FlamePair pair) throws Exception {
        if (pair == null) return null;
        String content = pair._2();

        String processedContent = content.replaceAll(TAGS.pattern(), " ")
            .replaceAll(PUNCTUATION.pattern(), " ")
            .replaceAll(SPECIAL_CHARACTERS.pattern(), " ")
                .toLowerCase();

        if (processedContent == null || processedContent.isEmpty()) return null;

        List<String> words = Arrays.asList(SPACE.split(processedContent));
        List<FlamePair> wordList = new ArrayList<>();

        for (int i = 0; i < words.size(); ++i) {
            String word = words.get(i);
            if (word != null && !word.isEmpty()) {
                FlamePair p = new FlamePair(word, pair._1() + ":" + (i + 1));
                wordList.add(p);

                PorterStemmer s = new PorterStemmer();
                s.add(word.toCharArray(), word.length());
                s.stem();

                String stemmedWord = s.toString();
                // The stem is emitted only when it differs and takes the same position, so a
                // search on either form finds the page.
                if (!stemmedWord.equals(word)) {
                    p = new FlamePair(stemmedWord, pair._1() + ":" + (i + 1));
                    wordList.add(p);
                }
            }
        }
        return wordList;
    }

    /**
     * Splits each posting at its last ':' because URLs contain colons for the scheme and the port.
     * Pages are ordered by how often the word occurs, most first, then by URL; positions are
     * ascending and space-separated. Example: "run" with "u1:7,u2:3,u1:2" becomes "run::u1:2
     * 7,u2:3".
     */
    private static List<String> postProcessAggregatedData(FlamePairRDD data) throws Exception {
        return data.collect().stream()
            .map(pair -> {
                String key = pair._1();
                String[] value = pair._2().split(",");
                Map<String, List<Integer>> wordPositions = new HashMap<>();

                for (String pageWithPosition : value) {
                    int pos = pageWithPosition.lastIndexOf(":");
                    if (pos != -1) {
                        String page = pageWithPosition.substring(0, pos);
                        int position = Integer.parseInt(pageWithPosition.substring(pos + 1));
                        wordPositions.computeIfAbsent(page, k -> new ArrayList<>()).add(position);
                    }
                }

                wordPositions.forEach((page, positions) -> Collections.sort(positions));

                return key + "::" + wordPositions.entrySet().stream()
                    .sorted((e1, e2) -> {
                        int countComparison = Integer.compare(e2.getValue().size(), e1.getValue().size());
                        if (countComparison != 0) return countComparison;
                        return e1.getKey().compareTo(e2.getKey());
                    })
                    .map(e -> e.getKey() + ":" + e.getValue().stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(" ")))
                    .collect(Collectors.joining(","));
            })
            .collect(Collectors.toList());
    }
}
