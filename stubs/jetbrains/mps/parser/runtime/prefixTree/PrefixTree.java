// Stand-in of the host's API: a prefix tree of keys (case-insensitive) to values of any kind.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import jetbrains.mps.parser.runtime.lexer.CharIterable;

public class PrefixTree implements PrefixIterable<Object> {
  private final Node<Object> root = new Node<>();

  private static final class Node<T> {
    private final Map<Character, Node<T>> children = new TreeMap<>();
    private final List<T> values = new ArrayList<>();
  }

  private static char normalize(char ch) {
    return Character.toLowerCase(ch);
  }

  public synchronized void add(String key, Object value) {
    Node<Object> node = root;
    for (char ch : key.toLowerCase(Locale.ROOT).toCharArray()) {
      node = node.children.computeIfAbsent(normalize(ch), c -> new Node<>());
    }
    node.values.add(value);
  }

  /** Removes the values under exactly this key that the predicate matches. */
  public synchronized void remove(String key, IPredicate<Object> predicate) {
    Node<Object> node = root;
    for (char ch : key.toLowerCase(Locale.ROOT).toCharArray()) {
      node = node.children.get(normalize(ch));
      if (node == null) {
        return;
      }
    }
    node.values.removeIf(predicate::matches);
  }

  /** Removes the values that the predicate matches under every key. */
  public synchronized void removeAll(IPredicate<Object> predicate) {
    removeAll(root, predicate);
  }

  private void removeAll(Node<Object> node, IPredicate<Object> predicate) {
    node.values.removeIf(predicate::matches);
    for (Node<Object> child : node.children.values()) {
      removeAll(child, predicate);
    }
  }

  public synchronized int getNodesCount() {
    return count(root) - 1;
  }

  private int count(Node<Object> node) {
    int result = 1;
    for (Node<Object> child : node.children.values()) {
      result += count(child);
    }
    return result;
  }

  public PrefixIterator<Object> prefixIterator() {
    return new PrefixIterator<Object>() {
      private Node<Object> node = root;

      public Iterable<Object> getValues(IPredicate<Object> predicate) {
        if (node == null) {
          return Collections.emptyList();
        }
        List<Object> result = new ArrayList<>();
        synchronized (PrefixTree.this) {
          for (Object value : node.values) {
            if (predicate == null || predicate.matches(value)) {
              result.add(value);
            }
          }
        }
        return result;
      }

      public boolean move(CharIterable step) {
        synchronized (PrefixTree.this) {
          for (char ch : step) {
            if (node == null) {
              return false;
            }
            node = node.children.get(normalize(ch));
          }
        }
        return node != null;
      }
    };
  }
}
