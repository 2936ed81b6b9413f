// Stand-in of the host's API: a filter of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
