package jetbrains.youtrack.timetracking

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.timetracking.persistence.*
import org.junit.jupiter.api.Test

class I8ScratchTest {
    @Test
    fun scratch() {
        val h = TestHost(Permission.UPDATE_WORK_ITEM)
        val sub = h.newIssue(2).apply { parent = h.issue }
        h.flush()
        sub.estimateInMinutes = 30
        sub.estimateInMinutes = 50
        h.flush()
        println("### two sets: sub=${sub.estimateInMinutes} parent=${h.issue.estimateInMinutes}")
        sub.addWorkItem { duration = 10 }
        sub.addWorkItem { duration = 20 }
        h.flush()
        println("### two items: sub=${sub.spentTimeInMinutes} parent=${h.issue.spentTimeInMinutes}")
    }
}
