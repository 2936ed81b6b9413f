// Stand-in of the host's API: something whose values are reached by typing their keys char by char.
package jetbrains.mps.parser.runtime.prefixTree;

public interface PrefixIterable<T> {
  int getNodesCount();

  PrefixIterator<T> prefixIterator();
}
