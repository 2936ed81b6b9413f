// Stand-in of the host's API: the map entry point of the collections runtime (the map itself serves).
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public final class MapSequence {
  private MapSequence() {
  }

  public static <K, V> Map<K, V> fromMap(Map<K, V> map) {
    return map;
  }
}
