// Stand-in of the host's API: a value that names a user.
package jetbrains.charisma.parser

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdUser

interface IUserFieldValue : IFieldValue<XdUser?>
