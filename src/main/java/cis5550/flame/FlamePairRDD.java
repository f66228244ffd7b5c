package cis5550.flame;

import cis5550.kvs.Row;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the plain stand-in for Flame: a list of key-value pairs in this process.
 */
public class FlamePairRDD {
    public interface PairToPairIterable {
        Iterable<FlamePair> op(FlamePair pair) throws Exception;
    }

    public interface PairToStringIterable {
        Iterable<String> op(FlamePair pair) throws Exception;
    }

    public interface TwoStringsToString {
        String op(String first, String second) throws Exception;
    }

    private final FlameContext context;
    private final List<FlamePair> pairs;

    FlamePairRDD(FlameContext context, List<FlamePair> pairs) {
        this.context = context;
        this.pairs = pairs;
    }

    public List<FlamePair> collect() {
        return new ArrayList<>(pairs);
    }

    /**
     * A lambda that returns null yields nothing.
     */
    public FlamePairRDD flatMapToPair(PairToPairIterable lambda) throws Exception {
        List<FlamePair> results = new ArrayList<>();
        for (FlamePair pair : pairs) {
            Iterable<FlamePair> values = lambda.op(pair);
            if (values != null) values.forEach(results::add);
        }
        return new FlamePairRDD(context, results);
    }

    /**
     * A lambda that returns null yields nothing.
     */
    public FlameRDD flatMap(PairToStringIterable lambda) throws Exception {
        List<String> results = new ArrayList<>();
        for (FlamePair pair : pairs) {
            Iterable<String> values = lambda.op(pair);
            if (values != null) values.forEach(results::add);
        }
        return new FlameRDD(context, results);
    }

    /**
     * One pair per key: zero folded with each of that key's values in turn.
     */
    public FlamePairRDD foldByKey(String zero, TwoStringsToString lambda) throws Exception {
        Map<String, String> folded = new LinkedHashMap<>();
        for (FlamePair pair : pairs) {
            folded.put(pair._1(), lambda.op(folded.getOrDefault(pair._1(), zero), pair._2()));
        }
        List<FlamePair> results = new ArrayList<>();
        folded.forEach((key, value) -> results.add(new FlamePair(key, value)));
        return new FlamePairRDD(context, results);
    }

    /**
     * For each key in both, each value v of this one with each value w of the other gives
     * (key, v + "," + w).
     */
    public FlamePairRDD join(FlamePairRDD other) {
        Map<String, List<String>> otherValues = valuesByKey(other.pairs);
        List<FlamePair> results = new ArrayList<>();
        for (FlamePair pair : pairs) {
            for (String value : otherValues.getOrDefault(pair._1(), List.of())) {
                results.add(new FlamePair(pair._1(), pair._2() + "," + value));
            }
        }
        return new FlamePairRDD(context, results);
    }

    /**
     * Each key becomes a row of the table; its first value goes into the column "value", further
     * values of the same key into "value1", "value2" and so on.
     */
    public void saveAsTable(String table) throws Exception {
        for (Map.Entry<String, List<String>> entry : valuesByKey(pairs).entrySet()) {
            Row row = new Row(entry.getKey());
            List<String> values = entry.getValue();
            for (int i = 0; i < values.size(); i++) {
                row.put(i == 0 ? "value" : "value" + i, values.get(i));
            }
            context.getKVS().putRow(table, row);
        }
    }

    private static Map<String, List<String>> valuesByKey(List<FlamePair> pairs) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (FlamePair pair : pairs) {
            values.computeIfAbsent(pair._1(), k -> new ArrayList<>()).add(pair._2());
        }
        return values;
    }
}
