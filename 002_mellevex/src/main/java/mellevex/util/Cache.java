package mellevex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries, the least recently used one dropped first;
 * an entry older than expiryMillis is no longer found.
 */
public class Cache<K, V>
{
  private final int m_maxSize;
  private final long m_expiryMillis;
  private final Map<K, Object[]> m_entries;

  public Cache(int maxSize, long expiryMillis)
  {
    m_maxSize = maxSize;
    m_expiryMillis = expiryMillis;
    m_entries = new LinkedHashMap<K, Object[]>(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest)
      {
        return size() > m_maxSize;
      }
    };
  }

  /** The value put under the key, or null when there is none or it has expired. */
  @SuppressWarnings("unchecked")
  public synchronized V get(K key)
  {
    Object[] entry = m_entries.get(key);
    if (entry == null)
      return null;
    if (System.currentTimeMillis() - (Long) entry[1] > m_expiryMillis) {
      m_entries.remove(key);
      return null;
    }
    return (V) entry[0];
  }

  public synchronized void put(K key, V value)
  {
    m_entries.put(key, new Object[] {value, System.currentTimeMillis()});
  }
}
