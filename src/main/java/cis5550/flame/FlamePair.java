package cis5550.flame;

/**
 * Part of the plain stand-in for Flame: a key and a value.
 */
public class FlamePair {
    private final String key;
    private final String value;

    public FlamePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String _1() {
        return key;
    }

    public String _2() {
        return value;
    }
}
