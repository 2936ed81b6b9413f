// Stand-in of the host's API: chars fed to a prefix iterator.
package jetbrains.mps.parser.runtime.lexer;

public interface CharIterable extends Iterable<Character> {
}
