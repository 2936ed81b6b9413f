// Stand-in of the host's API: a query or command value of a simple custom field type.
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue

open class SimpleIssueFieldValue<T>(value: T, presentation: String, description: String, matchingStart: Int) :
        BaseFieldValue<T>(value, presentation, description, matchingStart)
