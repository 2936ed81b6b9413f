// Stand-in of the host's API: the grouping of dates a keyword is looked up for.
package jetbrains.youtrack.api.parser;

public enum DateGrouping {
  DAY,
  WEEK,
  MONTH,
  YEAR
}
