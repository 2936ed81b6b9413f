// Stand-in of the host's API: a test on a value of a prefix tree.
package jetbrains.mps.parser.runtime.prefixTree;

public interface IPredicate<T> {
  boolean matches(T value);
}
