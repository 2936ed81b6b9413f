// Stand-in of the host's API: the web framework's host beans.
package webr.framework.controller;

import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebHostBeans {
  @Bean
  public TypeConvertManager typeConvertManager() {
    return new TypeConvertManager();
  }

  /** Key strokes are presented by their action name. */
  @Bean
  public IKeyContainer keyContainer() {
    return name -> () -> name;
  }
}
