package cis5550.external;

/**
 * Hands on to OpenNLP's Porter stemmer (opennlp.tools.stemmer.PorterStemmer), adding only the
 * add(char[], int) form that Indexer calls; stem() and toString() are OpenNLP's own.
 */
public class PorterStemmer extends opennlp.tools.stemmer.PorterStemmer {
    public void add(char[] word, int length) {
        for (int i = 0; i < length; i++) {
            add(word[i]);
        }
    }
}
