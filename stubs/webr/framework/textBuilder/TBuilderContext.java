// Stand-in of the host's API: the text builder templates append their HTML to.
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

public class TBuilderContext implements ITemplateComponentProvider {
  private final StringBuilder content = new StringBuilder();
  private final Map<String, StringBuilder> contentBlocks = new LinkedHashMap<String, StringBuilder>();
  private final Map<String, Object> rootMap = new HashMap<String, Object>();
  private final Deque<TemplateComponent> components = new ArrayDeque<TemplateComponent>();
  private StringBuilder out = content;
  private int indent;

  public TBuilderContext() {
  }

  public TBuilderContext(TemplateComponent currentTemplateComponent) {
    if (currentTemplateComponent != null) {
      components.push(currentTemplateComponent);
    }
  }

  public void append(String text) {
    out.append(text == null ? "" : text);
  }

  public void appendIndent() {
    for (int i = 0; i < indent; i++) {
      out.append("  ");
    }
  }

  public void appendNewLine() {
    out.append("\n");
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    if (indent > 0) {
      indent--;
    }
  }

  /** The element id for the key and its parameters. */
  public String checkId(String key, Object... params) {
    return ParameterUtil.getParameterString(key, params);
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void pushTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public void popTemplateComponent() {
    components.pop();
  }

  /** The child of the current component under this name from its previous build, or null. */
  public TemplateComponent getOldChildTemplateComponent(String name) {
    TemplateComponent current = getCurrentTemplateComponent();
    return current == null ? null : current.getOldChildTemplateComponent(name);
  }

  public Map<String, Object> getRootMap() {
    return rootMap;
  }

  /** Text appended until endContentBlock goes to the named block instead of the HTML. */
  public void startContentBlock(String name) {
    out = contentBlocks.computeIfAbsent(name, k -> new StringBuilder());
  }

  public void endContentBlock() {
    out = content;
  }

  public String getContentBlock(String name) {
    StringBuilder block = contentBlocks.get(name);
    return block == null ? "" : block.toString();
  }

  public String toString() {
    return content.toString();
  }
}
