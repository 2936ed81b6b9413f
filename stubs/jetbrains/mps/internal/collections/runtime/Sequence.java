// Stand-in of the host's API: a lazy sequence over an Iterable.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Sequence<T> extends Iterable<T> {

  @SuppressWarnings("unchecked")
  static <T> Sequence<T> fromIterable(Iterable<T> iterable) {
    if (iterable == null) {
      return Collections::emptyIterator;
    }
    if (iterable instanceof Sequence) {
      return (Sequence<T>) iterable;
    }
    return iterable::iterator;
  }

  private Stream<T> toStream() {
    return StreamSupport.stream(spliterator(), false);
  }

  default Sequence<T> where(IWhereFilter<? super T> filter) {
    return () -> toStream().filter(filter::accept).iterator();
  }

  default <R> Sequence<R> select(ISelector<? super T, ? extends R> selector) {
    return () -> toStream().<R>map(selector::select).iterator();
  }

  /** Visits a copy, so the visitor may change the source (e.g. delete the entities it gets). */
  default void visitAll(IVisitor<? super T> visitor) {
    for (T it : toListSequence()) {
      visitor.visit(it);
    }
  }

  default <S> S foldLeft(S seed, ILeftCombinator<? super T, S> combinator) {
    S s = seed;
    for (T it : this) {
      s = combinator.combine(s, it);
    }
    return s;
  }

  default ListSequence<T> toListSequence() {
    List<T> list = new ArrayList<T>();
    for (T it : this) {
      list.add(it);
    }
    return ListSequence.fromList(list);
  }
}
