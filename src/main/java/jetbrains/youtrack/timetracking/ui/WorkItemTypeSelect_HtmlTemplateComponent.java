/*
 * Renders a combobox for picking a work item's type and serves its option list when the client
 * asks for it. Before each render, a handler looks up the work item types through the issue's
 * project and stores them in the types field. renderTemplate writes a wrapper div and the combobox
 * markup showing the current type. It also registers a populator that writes a submitted type back
 * to the work item through setType. The "Load" event handler calls getchangeTypeData, which reads
 * the same types field and returns a script that refills the combobox. That handler depends on the
 * before-render handler having filled the field on this component.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class WorkItemTypeSelect_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Work item types for the current issue's project. Only the before-render handler assigns it,
   * and only getchangeTypeData reads it.
   */
  private Iterable<Entity> types;

  public WorkItemTypeSelect_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemTypeSelect_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkItemTypeSelect_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkItemTypeSelect_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "WorkItemTypeSelect" with no controller and no parent; the
   * no-argument constructor below does the same without parameters.
   */
  public WorkItemTypeSelect_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkItemTypeSelect", templateParameters);
  }

  public WorkItemTypeSelect_HtmlTemplateComponent() {
    super(null, null, "WorkItemTypeSelect");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render, so the list follows the project's current settings. It goes from
    // the issue in the "workItem" parameter to its project, then through "timeTrackingSettings" to
    // the to-many "workItemTypes" association.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        WorkItemTypeSelect_HtmlTemplateComponent.this.types = AssociationSemantics.getToMany(AssociationSemantics.getToOne(((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((WorkItemWrapper) WorkItemTypeSelect_HtmlTemplateComponent.this.getTemplateParameters().get("workItem")).getIssue(), "Issue")).getProject(((WorkItemWrapper) WorkItemTypeSelect_HtmlTemplateComponent.this.getTemplateParameters().get("workItem")).getIssue()), "timeTrackingSettings"), "workItemTypes");
      }
    };
    // The change event has an empty body here; the submitted type reaches the work item through
    // the ValuePopulator registered in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("changeType").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

      }
    }));
    // Reads the "prefix" and "skip" event parameters and returns the script from getchangeTypeData
    // as a JavaScript eval response for the client to run.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("changeType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = WorkItemTypeSelect_HtmlTemplateComponent.this.getchangeTypeData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        WorkItemTypeSelect_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The request parameter "id" wins when present; otherwise the full labeled input name of
    // "workItemType" is used. The chosen value also becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workItemType"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, no markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("workItemType"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workItemType"))));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack-type\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Binds the work item's current type to the input named after "changeType". On submit, the
    // populator reads the posted value as an Entity and passes it to setType on the same
    // "workItem" wrapper. The returned value drives the id and text written below.
    Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((WorkItemWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem")).getType(), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        ((WorkItemWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem")).setType((Entity)__bv.<Entity>getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeType"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeType"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeType"))));
    builderContext.append("\"");
    // The outer div carries the combobox classes, and _valueId holds the selected type's string
    // form for the client script.
    builderContext.append(" class=\"combobox ttrack-type__select\" customClass=\"ttrack-type__select\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"><div class=\"inputWrapper\"><input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeType"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no type, the input gets the "empty" class, and its text falls back to
    // WorkItemTypeImpl.getEmptyValue().
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // When a type is set, its "name" property is shown, with getEmptyValue() passed as the default
    // for that lookup. The text is HTML-escaped like every attribute value here.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? WorkItemTypeImpl.getEmptyValue() : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity type) {
        return PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue());
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    // valueId repeats the same TypeConverterUtil string written into _valueId above, so both
    // attributes name the same entity.
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds a script that declares an array a of {text, id, empty} objects and passes it to update
   * on the global widget for "changeType". The window starts at from = 0 and allows up to the full
   * size, so every stored type is emitted in one response.
   */
  public String getchangeTypeData(String prefix, Integer skip) {
    Iterable<Entity> records = types;
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size is the number of types, and to is set to that size. For example, with 5 types, to is 5
    // and the loop below may emit all 5.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = WorkItemTypeImpl.getEmptyValue();
        // A non-empty empty-value label becomes the first option, with id "" and the "empty" style
        // class. Clearing first makes the next entry start with a comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Option text uses the type's "name" property, defaulting to the empty-value label, which
        // matches what renderTemplate shows in the input.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity type) {
            return PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue());
          }
        };
        int count = 0;
        // Skips from records and stops after to entries, so count never exceeds to.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.<Entity>skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma goes before every entry except the first, keeping the array valid JavaScript.
          // For example, the empty option plus two types gives "{…},{…},{…}".
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id go through JsStringUtil.stringLiteral because they sit inside
          // double-quoted JavaScript literals.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The option id is the entity's string form from the "typeConvertManager" bean.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain after the loop, size stays at to. Otherwise size becomes from + count
        // and exactSize is set. For example, 3 types with from = 0 give count 3 and size 3.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The client widget is found by the widget id of "changeType", the same widget the "Load"
        // event belongs to.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "changeType"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    return data;
  }
}
