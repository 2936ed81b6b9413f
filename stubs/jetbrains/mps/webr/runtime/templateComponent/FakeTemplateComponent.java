// Stand-in of the host's API: names a child component by path before the child exists.
package jetbrains.mps.webr.runtime.templateComponent;

public class FakeTemplateComponent {
  private final String path;

  private FakeTemplateComponent(String path) {
    this.path = path;
  }

  public static FakeTemplateComponent getChild(TemplateComponent parent, String name) {
    return new FakeTemplateComponent(parent.getPath() + "." + name);
  }

  public static FakeTemplateComponent getChild(FakeTemplateComponent parent, String name) {
    return new FakeTemplateComponent(parent.path + "." + name);
  }

  public Widget getWidget(String label) {
    return new Widget(null, path, label);
  }
}
