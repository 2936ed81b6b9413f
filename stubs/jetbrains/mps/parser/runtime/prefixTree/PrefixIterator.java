// Stand-in of the host's API: a position in a prefix iterable, moved by the chars read so far.
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

public interface PrefixIterator<T> {
  /** The values whose key is exactly the text read so far; all of them when the predicate is null. */
  Iterable<T> getValues(IPredicate<T> predicate);

  /** Reads more chars; false when no key starts with the text read so far. */
  boolean move(CharIterable step);
}
