// Stand-in for the PLM server's matrix.util.Pair: only the members these programs call.
package matrix.util;

/** Two values kept together. */
public class Pair<K, V>
{
    private final K key;
    private final V value;

    private Pair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> make(K key, V value)
    {
        return new Pair<K, V>(key, value);
    }

    public K getKey()
    {
        return key;
    }

    public V getValue()
    {
        return value;
    }
}
