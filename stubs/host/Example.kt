// Stand-in of the host's API: a short example run. It starts the plug-in on the stand-in host, creates a user, a
// project and an issue in the store, and prints what the plug-in set up.
package host

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.query.toList

fun main() {
    Host.start()
    val user = XdUser.new { login = "alice"; fullName = "Alice" }
    CurrentUserProvider.setLoggedInUser(user.entity)
    val project = XdProject.new { name = "Demo"; shortName = "DEMO" }
    val issue = XdIssue.new { this.project = project; summary = "First issue"; numberInProject = 1 }
    Host.store.threadSession.flush()

    println("Work schedule: ${workTimeSettings.hoursInDay} hours a day, ${workTimeSettings.daysInWeek} days a week, " +
        "work days ${workTimeSettings.workWeekDays.joinToString()}")
    val settings = project.timeTrackingSettings
    println("Project ${project.shortName}: time tracking ${if (settings.enabled) "enabled" else "disabled"}, " +
        "estimate field ${settings.estimate?.prototype?.name}, spent time field ${settings.spentTime?.prototype?.name}")
    println("Work item types: ${settings.workItemTypes.toList().joinToString { it.name }}")
    println("Issue ${issue.idReadable} by ${user.login}")
}
