// Stand-in of the host's API: base of the beans that put keywords (words of names) into a prefix tree.
package jetbrains.charisma.parser.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.keyword.PrefixTrees;
import jetbrains.charisma.keyword.PrefixTreesKt;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.youtrack.api.parser.TreeKeyLocation;
import kotlin.Pair;

/** S is what the keywords come from, N the values the installer puts into the tree under treeKey. */
public abstract class PrefixTreeInstaller<S, N> {
  private static final Pattern WORD = Pattern.compile("\\S+");
  private final String treeKey;

  protected PrefixTreeInstaller(String treeKey) {
    this.treeKey = treeKey;
  }

  public String getTreeKey() {
    return treeKey;
  }

  protected PrefixTrees getPrefixTrees() {
    return PrefixTreesKt.getPrefixTrees();
  }

  /** Adds the value under the key to the tree, creating the tree when there is none. */
  public void add(String treeKey, String key, N value) {
    getOrCreateTree(treeKey).add(key, value);
  }

  @SuppressWarnings("unchecked")
  public void remove(String treeKey, String key, IPredicate<? super N> predicate) {
    if (getPrefixTrees().getTree(treeKey) instanceof PrefixTree) {
      ((PrefixTree) getPrefixTrees().getTree(treeKey)).remove(key, value -> predicate.matches((N) value));
    }
  }

  protected PrefixTree getOrCreateTree(String treeKey) {
    if (getPrefixTrees().getTree(treeKey) instanceof PrefixTree) {
      return (PrefixTree) getPrefixTrees().getTree(treeKey);
    }
    PrefixTree tree = new PrefixTree();
    getPrefixTrees().putTree(treeKey, tree, TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, null);
    return tree;
  }

  /** The words of the text, each with its offset in the text plus start. */
  public static List<Pair<String, Integer>> splitWords(String text, int start) {
    List<Pair<String, Integer>> result = new ArrayList<>();
    Matcher matcher = WORD.matcher(text);
    while (matcher.find()) {
      result.add(new Pair<>(matcher.group(), start + matcher.start()));
    }
    return result;
  }
}
