// Stand-in of the host's API: comparison kinds for date operations.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType { EQ, NE, LT, LE, GT, GE }
