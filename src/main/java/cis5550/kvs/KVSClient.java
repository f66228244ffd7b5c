package cis5550.kvs;

import cis5550.tools.Hasher;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * The plain stand-in for the KVS servers: every table is a folder under one local folder, and
 * every row a file in it named by Hasher.hash of the row's key, so tables last from one job to the
 * next.
 */
public class KVSClient {
    private final File folder;

    public KVSClient(String folder) {
        this.folder = new File(folder);
    }

    public Row getRow(String table, String key) throws IOException {
        return read(new File(new File(folder, table), Hasher.hash(key)));
    }

    public byte[] get(String table, String key, String column) throws IOException {
        Row row = getRow(table, key);
        return row == null ? null : row.getBytes(column);
    }

    public void putRow(String table, Row row) throws IOException {
        File tableFolder = new File(folder, table);
        Files.createDirectories(tableFolder.toPath());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(tableFolder, Hasher.hash(row.key())).toPath()))) {
            out.writeObject(row);
        }
    }

    /**
     * Reads the rows whose files were there when the scan began; rows written during the scan
     * don't disturb it.
     */
    public Iterator<Row> scan(String table) throws IOException {
        File[] files = new File(folder, table).listFiles();
        Iterator<File> rowFiles = files == null ? Collections.emptyIterator() : Arrays.asList(files).iterator();
        return new Iterator<>() {
            public boolean hasNext() {
                return rowFiles.hasNext();
            }

            public Row next() {
                try {
                    return read(rowFiles.next());
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private static Row read(File file) throws IOException {
        if (!file.isFile()) return null;
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
            return (Row) in.readObject();
        }
        catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
