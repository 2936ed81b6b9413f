// Stand-in of the host's API: a name a field is known by in queries.
package jetbrains.youtrack.api.parser;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class FieldAlias {
  private final String alias;
  private final Set<AliasFlag> flags = EnumSet.noneOf(AliasFlag.class);

  public FieldAlias(String alias, AliasFlag... flags) {
    this.alias = alias;
    this.flags.addAll(Arrays.asList(flags));
  }

  public String getAlias() {
    return alias;
  }

  public Set<AliasFlag> getFlags() {
    return flags;
  }

  public String toString() {
    return alias;
  }
}
