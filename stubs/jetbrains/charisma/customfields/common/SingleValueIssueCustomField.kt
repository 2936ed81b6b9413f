// Stand-in of the host's API: an issue custom field with one value.
package jetbrains.charisma.customfields.common

interface SingleValueIssueCustomField<T> {
    var value: T?
}
