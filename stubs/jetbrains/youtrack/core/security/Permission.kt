// Stand-in of the host's API: permissions (the ones the plug-in checks, plus the issue and
// not-own work item ones that the host's operation checks map to).
package jetbrains.youtrack.core.security

enum class Permission {
    READ_ISSUE, UPDATE_ISSUE,
    READ_WORK_ITEM, UPDATE_WORK_ITEM, UPDATE_NOT_OWN_WORK_ITEM, CREATE_NOT_OWN_WORK_ITEM,
    UPDATE_PROJECT, ADMIN_UPDATE_APP
}
