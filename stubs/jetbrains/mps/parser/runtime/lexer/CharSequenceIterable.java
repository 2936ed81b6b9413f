// Stand-in of the host's API: the chars of a string as a CharIterable.
package jetbrains.mps.parser.runtime.lexer;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CharSequenceIterable implements CharIterable {
  private final CharSequence text;

  public CharSequenceIterable(CharSequence text) {
    this.text = text;
  }

  public Iterator<Character> iterator() {
    return new Iterator<Character>() {
      private int index = 0;

      public boolean hasNext() {
        return index < text.length();
      }

      public Character next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return text.charAt(index++);
      }
    };
  }
}
