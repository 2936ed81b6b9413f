// Stand-in of the host's API: gives the template component being built or handled.
package jetbrains.mps.webr.runtime.templateComponent;

public interface ITemplateComponentProvider {
  TemplateComponent getCurrentTemplateComponent();
}
