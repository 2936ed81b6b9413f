/*
 * Renders and handles an inline editor for a time-tracking work item, used both to create a new
 * item on an issue and to edit an existing one. Before each render the component picks its mode
 * from whether the "item" template parameter is null and builds a wrapper, which every input
 * binding and event handler then reads and writes. Rendering writes a table with author info, a
 * date picker, a description textarea, a duration field, a type selector and a Markdown checkbox.
 * Date, description and Markdown values reach the wrapper through populators, while the duration
 * is pushed in by its change handler and again by save. Save and cancel flush or revert the
 * current transient session and answer with JavaScript that re-enables the form and, in create
 * mode, clears the description.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.ValueParseException;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.FormatArgumentException;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Two child components, WorkItemUserInfo and WorkItemTypeSelect, are built both in renderTemplate
 * and in doBuildComponentTree with the same parameters, so a change to either child's parameters
 * has to be made in both places.
 */
public class EditOrCreateWorkItem_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The draft or existing work item that all bindings and handlers share; it is replaced on every
   * render and after a failed flush, so code should read the field each time instead of holding on
   * to an earlier instance.
   */
  private WorkItemWrapper wrapper;
  /**
   * True when the "item" parameter is null. It decides which wrapper createWrapper builds, which
   * author is shown, the extra CSS class, and whether save and cancel reset the form in place or
   * hand control to onCancel.
   */
  private boolean createItemMode;
  /**
   * Set in onEnter; an hours-and-minutes format with "h" and "m" suffixes.
   */
  private PeriodFormatter periodFormatter;

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone use with the default template name "EditOrCreateWorkItem" and no controller or
   * parent component.
   */
  public EditOrCreateWorkItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditOrCreateWorkItem", templateParameters);
  }

  /**
   * Same default template name as above, with no template parameters.
   */
  public EditOrCreateWorkItem_HtmlTemplateComponent() {
    super(null, null, "EditOrCreateWorkItem");
  }

  /**
   * Registers one before-render hook plus handlers keyed by widget event names or event paths; the
   * widget names used here must match the cn names written by renderTemplate.
   */
  protected void initEventHandlers() {
    // The mode must be computed before the wrapper, because createWrapper reads createItemMode to
    // choose the wrapper type. For example, with "item" null and "issue" set, a draft wrapper for
    // that issue and the current user is built.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        createItemMode = EntityOperations.equals(((Entity) getTemplateParameters().get("item")), null);
        wrapper = createWrapper();
      }
    };
    // On each change of the duration field, the current text is read from the input and passed to
    // the wrapper. A FormatArgumentException is caught, so typing text that cannot be parsed
    // produces no response here; save reads and parses the field again and reports errors there.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("duration").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          wrapper.setWorkPeriod(((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), String.class)));
        } catch (FormatArgumentException e) {
        }
      }
    }));



    // First of two handlers on the same DateSelected event. It turns the selected millisecond
    // timestamp into the human-readable date and sends JavaScript that replaces the text of the
    // itemDayText link. stringLiteral escapes both the widget id and the date text so they sit
    // safely inside the quoted JavaScript strings.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("itemDay").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String dayStr = IssueWorkItemImpl.getFormattedDateHuman((Long) ControllerOperations.getEventParameter("value", Long.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "itemDayText"))));
            builderContext.append("\", [])).text(\"");
            builderContext.append(JsStringUtil.stringLiteral(dayStr));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditOrCreateWorkItem_HtmlTemplateComponent.this)));
      }
    }));

    // Second handler for the same event. It prints the timestamp as a medium date in the server's
    // default time zone and puts it into the calendar input through safeSetValue, matching the
    // format renderTemplate uses for that input's value. Neither handler writes the wrapper; the
    // day reaches it only through the itemDay populator.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("itemDay").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String v = DateTimeOperations.print(DateTimeOperations.convert((Long) ControllerOperations.getEventParameter("value", Long.class), DateTimeZone.getDefault()), DateTimeFormat.mediumDate(), null);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "itemDay"))));
            builderContext.append("\", []), \"");
            builderContext.append(JsStringUtil.stringLiteral(v));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditOrCreateWorkItem_HtmlTemplateComponent.this)));
      }
    }));


    // Client calls on the event paths "methodCall_save" and "methodCall_cancel" are routed to save
    // and cancel.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });


    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
  }

  /**
   * Builds the period format on entering the component. A period of 2 hours and 30 minutes prints
   * as "2h 30m"; rejectSignedValues makes a leading sign a parse failure.
   */
  protected void onEnter() {
    periodFormatter = new PeriodFormatterBuilder().rejectSignedValues(true).appendHours().appendSuffix("h").appendSeparator(" ").appendMinutes().appendSuffix("m").toFormatter();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root id comes from the "id" parameter and falls back to the full labeled name of
    // "wiEditor". Registering it as the refresh element lets a later refresh replace exactly this
    // table; tryRenderHidden may write a hidden form and end the render here.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wiEditor"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wiEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wiEditor"))));
    builderContext.append("\"");
    // "ttrack-item-edit" is added only in create mode; in edit mode the class attribute keeps just
    // "ttrack-item " with its trailing space.
    builderContext.append(" class=\"ttrack-item ");
    if (createItemMode) {
      builderContext.append("ttrack-item-edit");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The author shown is the current user in create mode, and otherwise the item's "author"
      // association.
      childTemplateParameters.put("author", (createItemMode ? (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) : (AssociationSemantics.getToOne((Entity) (((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"))), "author"))));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      String childTemplateName;
      if (currentTemplateComponent != null) {
        childTemplateName = "WorkItemUserInfo";
        // A child component left from the previous render is reused and given fresh parameters, so
        // its state survives a re-render; a new one is created only when none exists. Without a
        // current component the child is built detached, with no parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (TemplateComponent) new WorkItemUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (TemplateComponent) new WorkItemUserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("WorkItemUserInfo");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-date\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This link shows the day as human-readable text; the first DateSelected handler rewrites its
    // text when a new date is picked.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("itemDayText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDayText"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html(IssueWorkItemImpl.getFormattedDateHuman(wrapper.getDay())));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
    builderContext.appendNewLine();
    // The day is registered as the bound value of the itemDay input, and the returned value feeds
    // both the value and valueId attributes below. The populator reads the posted value as a Long
    // and stores it with wrapper.setDay.
    Long value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getDay(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Long> typedValue = ((BoundValue)boundValue);
        wrapper.setDay(typedValue.getParameterValue(Long.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDay"), true), false);
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDay"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("itemDay"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDay"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input\"");
    builderContext.append(" style=\"display: none\"");
    // bid holds the component id of the itemDayText link, which ties this hidden calendar input to
    // the visible date link.
    builderContext.append(" bid=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDayText"))));
    builderContext.append("\"");
    builderContext.append(" value=\"");
    // When the day compares equal to null the value attribute is empty. Otherwise it is the medium
    // date in the server's default time zone, the same format the second DateSelected handler
    // sends.
    builderContext.append(HtmlStringUtil.html((DateTimeOperations.compare(value, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "" : DateTimeOperations.print(DateTimeOperations.convert(value, DateTimeZone.getDefault()), DateTimeFormat.mediumDate(), null))));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    // valueId carries the raw day converted to text by the typeConvertManager bean, next to the
    // formatted display value.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-td-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"ttrack-comment\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The textarea body is the HTML-escaped description as returned by registerInputValue; its
    // populator writes the posted text back with wrapper.setDescription. save and cancel clear
    // this field on the client in create mode.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDescription"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("itemDescription"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDescription"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ttrack-textarea\"");
    builderContext.append(" placeholder=\"");
    // The placeholder is the localized "TimeTracking.Comment" message, escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.Comment")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getDescription(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = ((BoundValue)boundValue);
        wrapper.setDescription(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDescription"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-duration-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-duration\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("duration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ttrack-input\"");
    builderContext.append(" placeholder=\"");
    // The duration placeholder is the localized "TimeTracking.1d" message.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.1d")));
    builderContext.append("\"");
    builderContext.append(" type=\"text\" value=\"");
    // Unlike the other fields, this uses a plain InputValue with no populator, so posting the form
    // does not update the wrapper's period. That happens only through the valuechange handler and
    // in save, which both parse the raw text.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(wrapper.getWorkPeriod()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duration"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-duration-wrp\">");
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The type selector receives the same wrapper instance that save later reports.
      childTemplateParameters.put("workItem", wrapper);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      String childTemplateName;
      if (currentTemplateComponent != null) {
        childTemplateName = "WorkItemTypeSelect";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = (TemplateComponent) new WorkItemTypeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = (TemplateComponent) new WorkItemTypeSelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set explicitly here; doBuildComponentTree does not set it when it
      // registers the same child.
      childTemplateComponent.setRefName("WorkItemTypeSelect");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ttrack-actions\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The title shows the key stroke bound to "Submit". enableEditing finds this button by its
    // "submitWorkItem" widget id to remove its disabled attribute.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitWorkItem"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitWorkItem"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ttrack-btn\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Three empty cells push the Markdown option under the later columns of the first row.
    builderContext.appendIndent();
    builderContext.append("<td></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td colspan=\"4\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ttrack-checkbox\"");
    builderContext.append(" type=\"checkbox\"");
    // The box is rendered checked when the bound Markdown flag converts to true. The populator
    // reads the posted value as a primitive boolean and stores it with wrapper.setUsesMarkdown.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getUsesMarkdown(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = ((BoundValue)boundValue);
        wrapper.setUsesMarkdown(typedValue.getParameterValue(Boolean.TYPE));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the checkbox's id parameter, so clicking the label toggles
    // the checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditOrCreateWorkItem.use_Markdown", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }


  /**
   * Registers the same two child components as renderTemplate, with the same parameters, but
   * writes no markup; it calls buildComponentTree on each child instead of buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The author value must match the one in renderTemplate: the current user in create mode,
      // otherwise the item's author.
      childTemplateParameters.put("author", (createItemMode ? (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) : (AssociationSemantics.getToOne((Entity) (((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"))), "author"))));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      String childTemplateName;
      if (currentTemplateComponent != null) {
        childTemplateName = "WorkItemUserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (TemplateComponent) new WorkItemUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (TemplateComponent) new WorkItemUserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("workItem", wrapper);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      String childTemplateName;
      if (currentTemplateComponent != null) {
        childTemplateName = "WorkItemTypeSelect";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = (TemplateComponent) new WorkItemTypeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = (TemplateComponent) new WorkItemTypeSelect_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Every early exit calls enableEditing before returning or rethrowing, so the submit button is
   * enabled again and the user can correct the input and retry.
   */
  private void save() {
    String duration = ((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), String.class));
    // A missing or empty duration highlights the duration input with a localized message and
    // returns before the wrapper is touched.
    if (duration == null || duration.length() == 0) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("duration")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditOrCreateWorkItem_TemplateController.Can_t_use_empty_duration")));
      enableEditing();
      return;
    }

    // The raw text is parsed again here rather than trusting the change handler. A
    // ValueParseException is shown as a highlight on the duration field using its tip, and nothing
    // is reported.
    try {
      wrapper.setWorkPeriod(duration);
    } catch (ValueParseException ex) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("duration")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), ex.getTip()));
      enableEditing();
      return;
    }
    // report is reached only after a non-empty duration has parsed.
    wrapper.report();

    try {
      // A constraint violation on flush reverts the whole transient session, rebuilds the wrapper
      // with createWrapper so it matches the reverted state, re-enables the form, and then
      // rethrows the exception to the caller.
      DnqUtils.getCurrentTransientSession().flush();
    } catch (ConstraintsValidationException ex) {
      DnqUtils.getCurrentTransientSession().revert();
      wrapper = createWrapper();
      enableEditing();
      throw ex;
    }

    // The optional "onSubmit" callback runs only after a successful flush.
    if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSubmit")) != null) {
      ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSubmit")).invoke();
    }
    // In create mode the form is reused for the next entry, so editing is re-enabled and only the
    // description text is cleared on the client. Edit mode leaves the field as it is.
    if (createItemMode) {
      enableEditing();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "itemDescription"))));
          builderContext.append("\", []).value = \"\";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * The revert covers the whole current transient session, not just this form. The wrapper is then
   * reset.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    wrapper.reset();
    // In create mode the form stays open, is re-enabled and has its description cleared on the
    // client. In edit mode the optional "onCancel" callback is invoked, and editing is not
    // re-enabled here.
    if (createItemMode) {
      enableEditing();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "itemDescription"))));
          builderContext.append("\", []).value = \"\";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel")) != null) {
      ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel")).invoke();
    }
  }

  /**
   * Returns a callback that sets the day on the current wrapper and flushes at once, outside save;
   * a constraint violation from that flush goes to whoever invokes the callback.
   */
  public _FunctionTypes._void_P1_E0<? super Long> getSetStart() {
    return new _FunctionTypes._void_P1_E0<Long>() {
      public void invoke(Long start) {
        wrapper.setDay(start);
        DnqUtils.getCurrentTransientSession().flush();
      }
    };
  }

  /**
   * Sends JavaScript that removes the disabled attribute from the submit button and calls
   * attachWatcher(false) on the description widget; both are found by widget id at the time the
   * response is built.
   */
  private void enableEditing() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "submitWorkItem"))));
        builderContext.append("\", [])).removeAttr(\"disabled\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "itemDescription"))));
        builderContext.append("\", []).attachWatcher(false);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * In create mode it builds a DraftWorkItemWrapper for the "issue" parameter with the current
   * user; otherwise an ExistedWorkItemWrapper around the "item" parameter. createItemMode has to
   * be set first.
   */
  private WorkItemWrapper createWrapper() {
    return createItemMode ? new DraftWorkItemWrapper((Entity) getTemplateParameters().get("issue"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) : new ExistedWorkItemWrapper((Entity) getTemplateParameters().get("item"));
  }

}
