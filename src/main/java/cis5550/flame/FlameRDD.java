/*
 * A list of strings held in this process, with operations that each walk the whole list at once
 * and build a new FlameRDD or FlamePairRDD. The new result shares the same FlameContext, so a
 * chain of calls stays tied to one job and its key-value store.
 */
package cis5550.flame;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the plain stand-in for Flame: a list of strings in this process.
 */
public class FlameRDD {
    public interface StringToIterable {
        Iterable<String> op(String value) throws Exception;
    }

    public interface StringToPair {
        FlamePair op(String value) throws Exception;
    }

    private final FlameContext context;
    /**
     * The constructor keeps the list it is given without copying it, so the caller must not change
     * that list afterwards.
     */
    private final List<String> elements;

    FlameRDD(FlameContext context, List<String> elements) {
        this.context = context;
        this.elements = elements;
    }

    public long count() {
        return elements.size();
    }

    public List<String> collect() {
        // A copy is returned, so a caller that changes the result leaves this RDD as it was.
        return new ArrayList<>(elements);
    }

    /**
     * A lambda that returns null yields nothing.
     */
    public FlameRDD flatMap(StringToIterable lambda) throws Exception {
        List<String> results = new ArrayList<>();
        for (String element : elements) {
            Iterable<String> values = lambda.op(element);
            if (values != null) values.forEach(results::add);
        }
        return new FlameRDD(context, results);
    }

    public FlamePairRDD mapToPair(StringToPair lambda) throws Exception {
        List<FlamePair> results = new ArrayList<>();
        for (String element : elements) {
            // Unlike flatMap, a null from the lambda is added to the pairs as it stands.
            results.add(lambda.op(element));
        }
        return new FlamePairRDD(context, results);
    }

    /**
     * Folds zero with each element in turn.
     */
    public String fold(String zero, FlamePairRDD.TwoStringsToString lambda) throws Exception {
        // On an empty list the result is zero itself; with zero "0", elements "1" and "2" and a
        // lambda that adds, the steps give "1" and then "3".
        String result = zero;
        for (String element : elements) {
            result = lambda.op(result, element);
        }
        return result;
    }
}
