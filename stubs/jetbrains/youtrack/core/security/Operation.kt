// Stand-in of the host's API: operations an access check is asked about.
package jetbrains.youtrack.core.security

enum class Operation { READ, UPDATE, UPDATE_NOT_OWN }
