// Stand-in of the host's API: the kinds of event categories (whole entities added/removed, one member changed).
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.EventCategory

/** Accepts ADD and REMOVE events of entities of its type. */
interface AddEntityCategory : EventCategory {
    val entityType: String
}

/** Accepts UPDATE events of one member (property or link) of entities of its type. */
interface EntityMemberEventCategory : EventCategory {
    val entityType: String
    val acceptedMemberName: String
}

/** Marks a member category whose member is a property, not a link. */
interface PropertyCategory
