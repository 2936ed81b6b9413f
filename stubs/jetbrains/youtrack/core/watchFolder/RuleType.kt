// Stand-in of the host's API: notification rule kinds (bit positions of a watch rule's mask).
package jetbrains.youtrack.core.watchFolder

enum class RuleType { NOTIFY_ON_ISSUE_UPDATE, NOTIFY_ON_TIME_TRACKING }
