// Stand-in of the host's API: a visitor of the collections runtime.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
