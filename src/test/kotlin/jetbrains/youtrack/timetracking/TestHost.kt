package jetbrains.youtrack.timetracking

import host.Host
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistent.security.Permissions
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

/**
 * Starts the plug-in on the stand-in host, then makes a logged-in user with the given permissions
 * (granted globally) and a project, time tracking on unless told otherwise, with one issue.
 */
class TestHost(vararg permissions: Permission, trackingEnabled: Boolean = true) {
    val user: XdUser
    val project: XdProject
    val issue: XdIssue

    init {
        Host.start()
        user = XdUser.new { login = "alice"; fullName = "Alice" }
        // The user is logged in before anything is created, so later REST calls act as this user.
        CurrentUserProvider.setLoggedInUser(user.entity)
        permissions.forEach { Permissions.grant(user, it) }
        project = XdProject.new { name = "Demo"; shortName = "DEMO" }
        issue = newIssue(1)
        flush()
        // Tracking is switched only after the project and issue have been flushed.
        project.timeTrackingSettings.enabled = trackingEnabled
        flush()
    }

    /**
     * Numbers must differ within a project; the issue made here is number 1, which "DEMO-1"
     * resolves to.
     */
    fun newIssue(number: Long, inProject: XdProject = project) =
        XdIssue.new { project = inProject; summary = "Issue $number"; numberInProject = number }

    fun flush() = Host.store.threadSession.flush()
}
