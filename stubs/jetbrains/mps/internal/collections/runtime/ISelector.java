// Stand-in of the host's API: a mapping function of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, R> {
  R select(T it);
}
