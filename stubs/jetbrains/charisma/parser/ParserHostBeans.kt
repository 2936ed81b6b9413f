// Stand-in of the host's API: the parser's host beans.
package jetbrains.charisma.parser

import jetbrains.charisma.keyword.PrefixTrees
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ParserHostBeans {
    @Bean
    open fun prefixTrees() = PrefixTrees()

    @Bean
    open fun dateFieldService() = DateFieldService()
}
