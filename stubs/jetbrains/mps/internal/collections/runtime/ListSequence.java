// Stand-in of the host's API: a list of the collections runtime, writing through to the wrapped List.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements Sequence<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list;
  }

  public static <T> ListSequence<T> fromList(List<T> list) {
    return list instanceof ListSequence ? (ListSequence<T>) list : new ListSequence<T>(list);
  }

  @SafeVarargs
  public static <T> ListSequence<T> fromListAndArray(List<T> list, T... items) {
    for (T item : items) {
      list.add(item);
    }
    return fromList(list);
  }

  public T get(int index) {
    return list.get(index);
  }

  public int size() {
    return list.size();
  }

  public T set(int index, T element) {
    return list.set(index, element);
  }

  public void add(int index, T element) {
    list.add(index, element);
  }

  public T remove(int index) {
    return list.remove(index);
  }
}
