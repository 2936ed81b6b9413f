// Stand-in of the host's API: a template component; renders HTML into a builder, keeps its children,
// bound input values and event handlers by name, and collects command responses at its root.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;
import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent implements ITemplateComponentProvider {
  protected _FunctionTypes._void_P1_E0<TBuilderContext> beforeRenderHandler;

  private final TemplateActionController templateActionController;
  private final TemplateComponent parent;
  private final String templateName;
  private String refName;
  private Map<String, Object> templateParameters;
  private Object callParam;
  private String refreshElementId;
  private Map<String, TemplateComponent> children = new LinkedHashMap<String, TemplateComponent>();
  private Map<String, TemplateComponent> oldChildren = new HashMap<String, TemplateComponent>();
  private final Map<String, InputValue<?>> inputValues = new LinkedHashMap<String, InputValue<?>>();
  private final List<TemplateEventHandler> eventHandlers = new ArrayList<TemplateEventHandler>();
  private final List<CommandResponse> commandResponses = new ArrayList<CommandResponse>();
  private boolean entered;

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.templateActionController = templateActionController;
    this.parent = parent;
    this.templateName = templateName;
    this.refName = templateName;
    this.templateParameters = templateParameters == null ? newParamsMap() : templateParameters;
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName) {
    this(templateActionController, parent, templateName, newParamsMap());
  }

  public static Map<String, Object> newParamsMap() {
    return new HashMap<String, Object>();
  }

  protected void initEventHandlers() {
  }

  protected void onEnter() {
  }

  protected abstract void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext);

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }

  /** Handlers are set up and onEnter runs once, on the first build, when the fields of the subclass exist. */
  private void enter() {
    if (!entered) {
      entered = true;
      initEventHandlers();
      onEnter();
    }
  }

  /** Renders the component into the builder; its children of the previous build stay reachable by name. */
  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    component.build(builderContext, true);
  }

  /** Builds the component's children as rendering would, without output. */
  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    component.build(builderContext, false);
  }

  private void build(TBuilderContext builderContext, boolean render) {
    enter();
    oldChildren = children;
    children = new LinkedHashMap<String, TemplateComponent>();
    if (render) {
      inputValues.clear();
    }
    builderContext.pushTemplateComponent(this);
    try {
      if (beforeRenderHandler != null) {
        beforeRenderHandler.invoke(builderContext);
      }
      if (render) {
        renderTemplate(builderContext.getRootMap(), builderContext);
      } else {
        doBuildComponentTree(builderContext.getRootMap(), builderContext);
      }
    } finally {
      builderContext.popTemplateComponent();
      oldChildren = new HashMap<String, TemplateComponent>();
    }
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return this;
  }

  public Map<String, Object> getTemplateParameters() {
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters == null ? newParamsMap() : templateParameters;
  }

  public TemplateActionController getTemplateActionController() {
    return templateActionController != null || parent == null ? templateActionController : parent.getTemplateActionController();
  }

  public TemplateComponent getParent() {
    return parent;
  }

  public String getTemplateName() {
    return templateName;
  }

  public String getRefName() {
    return refName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public Object getCallParam() {
    return callParam;
  }

  public void setCallParam(Object callParam) {
    this.callParam = callParam;
  }

  public String getRefreshElementId() {
    return refreshElementId;
  }

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = refreshElementId;
  }

  /** The stand-in never renders a component hidden. */
  protected boolean tryRenderHidden(Map<String, Object> rootMap, TBuilderContext builderContext, String id) {
    return false;
  }

  /** The path of template names from the root, e.g. "TimeTrackingIssueTab.ewi". */
  public String getPath() {
    String name = templateName == null ? "" : templateName;
    return parent == null ? name : parent.getPath() + "." + name;
  }

  /** The name of a labeled element (input, widget) of this component; also its element id and request parameter. */
  public String getFullLabeledInputName(String label) {
    return getPath() + "." + label;
  }

  public String getRefPath(String label) {
    return getFullLabeledInputName(label);
  }

  /** The event name of a method call of this component, e.g. "TimeTrackingIssueTab.ewi:methodCall_save". */
  public String getEventPath(String methodName) {
    return getPath() + ":" + methodName;
  }

  public Widget getWidget(String label) {
    return new Widget(this, getPath(), label);
  }

  public static Widget getWidget(TemplateComponent component, String label) {
    return component == null ? null : component.getWidget(label);
  }

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    children.put(name, child);
  }

  public static TemplateComponent getChildTemplateComponent(TemplateComponent component, String name) {
    return component == null ? null : component.children.get(name);
  }

  public TemplateComponent getOldChildTemplateComponent(String name) {
    return oldChildren.get(name);
  }

  public Map<String, TemplateComponent> getChildTemplateComponents() {
    return children;
  }

  /** Keeps the input value under its request parameter name; returns the value to show. */
  public <T> T registerInputValue(InputValue<T> inputValue, String parameterName, boolean post) {
    inputValues.put(parameterName, inputValue);
    return inputValue.getValue();
  }

  public void addEventHandler(TemplateEventHandler handler) {
    eventHandlers.add(handler);
  }

  public TemplateComponent getRoot() {
    return parent == null ? this : parent.getRoot();
  }

  public void addCommandResponse(CommandResponse response) {
    getRoot().commandResponses.add(response);
  }

  /** The responses the handlers of this tree queued (kept at the root). */
  public List<CommandResponse> getCommandResponses() {
    return getRoot().commandResponses;
  }

  /**
   * Handles an event of the request as the host does: the bound values of the tree whose parameters
   * the request holds are populated, then every handler of the tree registered under the name runs.
   * Returns false when no handler has that name.
   */
  public boolean handleEvent(String eventName) {
    List<TemplateComponent> tree = new ArrayList<TemplateComponent>();
    getRoot().collect(tree);
    BaseApplication.Request request = BaseApplication.getRequest();
    for (TemplateComponent component : tree) {
      for (Map.Entry<String, InputValue<?>> entry : new ArrayList<Map.Entry<String, InputValue<?>>>(component.inputValues.entrySet())) {
        String value = request.getParameter(entry.getKey());
        if (value != null && entry.getValue() instanceof BoundValue) {
          ((BoundValue<?>) entry.getValue()).populate(value, component);
        }
      }
    }
    List<TemplateEventHandler> handlers = new ArrayList<TemplateEventHandler>();
    for (TemplateComponent component : tree) {
      for (TemplateEventHandler handler : component.eventHandlers) {
        if (handler.getEventName().equals(eventName)) {
          handlers.add(handler);
        }
      }
    }
    for (TemplateEventHandler handler : handlers) {
      handler.handle();
    }
    return !handlers.isEmpty();
  }

  private void collect(List<TemplateComponent> tree) {
    enter();
    tree.add(this);
    for (TemplateComponent child : new ArrayList<TemplateComponent>(children.values())) {
      child.collect(tree);
    }
  }
}
