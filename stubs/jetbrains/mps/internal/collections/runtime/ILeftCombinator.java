// Stand-in of the host's API: a left fold step of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface ILeftCombinator<T, S> {
  S combine(S s, T it);
}
