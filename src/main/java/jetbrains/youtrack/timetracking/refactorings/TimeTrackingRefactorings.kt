/*
 * Spring configuration that exposes the time-tracking migrations as a single RefactoringList bean.
 */
package jetbrains.youtrack.timetracking.refactorings

import jetbrains.charisma.refactoring.RefactoringList
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class TimeTrackingRefactorings {
    @Bean
    open fun timeTrackingRefactoringsList() = RefactoringList().apply {
        // A migration is part of this bean only if it is listed here. The list keeps the order
        // shown.
        refactorings = listOf(
                RefactoringSetDefaultWorkWeekDays(),
                RefactoringSetupTimeTrackingSettings(),
                RefactoringAddDefaultWorkItemTypes(),
                RefactoringFixWorkItemDates(),
                RefactoringUpdateWorkItemCreator(),
                RefactoringWorkItemSetCreatedUpdated(),
                RefactoringTimezonesCompatibility(),
                RefactoringFixCorruptedWorkItemDate(),
                RefactoringSubscribeForTimeTrackingChanges()
        )
    }
}
