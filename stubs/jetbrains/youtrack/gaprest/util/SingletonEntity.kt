// Stand-in of the host's API: a gap REST entity that is one of a kind, not stored as itself.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Updatable

abstract class SingletonEntity : Entity(), Updatable
