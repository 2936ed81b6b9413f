// Stand-in of the host's API: the controller a root template component may be created for.
package jetbrains.mps.webr.runtime.templateComponent;

public class TemplateActionController {
}
