package cis5550.flame;

import cis5550.kvs.KVSClient;
import cis5550.kvs.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The plain stand-in for the Flame coordinator and its workers: a job runs in this one process, and
 * each operation runs at once, in order, over an in-memory list.
 */
public class FlameContext {
    public interface RowToString {
        String op(Row row) throws Exception;
    }

    private final KVSClient kvs;
    private final StringBuilder output = new StringBuilder();

    public FlameContext(KVSClient kvs) {
        this.kvs = kvs;
    }

    public KVSClient getKVS() {
        return kvs;
    }

    public void output(String text) {
        output.append(text);
    }

    public String getOutput() {
        return output.toString();
    }

    public FlameRDD parallelize(List<String> list) {
        return new FlameRDD(this, new ArrayList<>(list));
    }

    /**
     * The lambda's results over every row of the table; nulls are dropped.
     */
    public FlameRDD fromTable(String table, RowToString lambda) throws Exception {
        List<String> results = new ArrayList<>();
        Iterator<Row> rows = kvs.scan(table);
        while (rows.hasNext()) {
            String result = lambda.op(rows.next());
            if (result != null) results.add(result);
        }
        return new FlameRDD(this, results);
    }
}
