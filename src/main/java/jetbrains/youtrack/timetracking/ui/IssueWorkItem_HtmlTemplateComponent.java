/*
 * Renders one stored work item as a div whose content switches between a viewer child named vwi
 * and an editor child named ecwi. editMode starts false on entry. The editWorkItem click in the
 * viewer and the editor's onSubmit and onCancel callbacks all call toggleEditMode, which flips the
 * flag, queues a refresh of this component and queues a client script call. renderTemplate writes
 * the HTML and builds the chosen child. doBuildComponentTree makes the same choice without writing
 * output, and both reuse the previous child of that name when one exists.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * @see IssueWorkItem_HtmlTemplateFactory
 */

public class IssueWorkItem_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * This is the only state that picks the child. It changes only through onEnter and
   * toggleEditMode.
   */
  private boolean editMode;
      
  public IssueWorkItem_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueWorkItem_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueWorkItem_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueWorkItem_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  
  /**
   * With no parent or controller, the template name defaults to IssueWorkItem.
   */
  public IssueWorkItem_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueWorkItem", templateParameters);
  }  
  public IssueWorkItem_HtmlTemplateComponent() {
    super(null, null, "IssueWorkItem");
  }
  

  @Override
  protected void initEventHandlers() {
    // The handler is found through the child path vwi, then wic, then the editWorkItem widget.
    // That path must match the child names used when rendering, and it exists only while the
    // viewer is shown.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this,"vwi"),"wic").getWidget("editWorkItem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueWorkItem_HtmlTemplateComponent.this.toggleEditMode();
      }
    }));
    
  }
  
  @Override
  protected void onEnter() {
    // Every time the component is entered, it starts in view mode.
    this.editMode = false;
  }
  
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id;
    
    // The element id is built from the labeled input name item and the workItem entity. It also
    // becomes the refresh element id, so a later HtmlTemplate.refresh replaces this div.
    id = ParameterUtil.getParameterString("id", new Object[] {
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("item"),
      (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem")});
    setRefreshElementId(id);
    
    // When tryRenderHidden returns true, nothing more is written for this item.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("item"));
    builderContext.append("\"");
    // p0 carries the entity converted to a string by typeConvertManager, with HTML escaping
    // applied.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same arguments used for the refresh id above, so the written id and the
    // refresh target match.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("item"),
      (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem")
    })));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack-item-content ");
    // In edit mode the class reads "ttrack-item-content ttrack-item-edit". Otherwise it keeps a
    // trailing space after ttrack-item-content.
    if ((boolean) this.editMode) {
      builderContext.append("ttrack-item-edit");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    
    builderContext.increaseIndent();
    
    if ((boolean) this.editMode) {
      {
        
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
        // onSubmit and onCancel both get a toggler, so either one leaves edit mode. Each render
        // makes a new closure bound to this instance.
        childTemplateParameters.put("onSubmit", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
        childTemplateParameters.put("onCancel", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
        
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "ecwi";
          // The child of the same name from the previous build is reused, with only its parameters
          // replaced, so a re-render keeps the same instance and its state.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the editor is built with no controller, parent or name.
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("ecwi");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is registered under its template name so that later lookups by that name,
          // such as the event path in initEventHandlers, can find it.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else {
      {
        
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
        // The onDelete callback from this component's own parameters is passed to the viewer
        // unchanged.
        childTemplateParameters.put("onDelete", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDelete"));
        
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "vwi";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("vwi");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    
    
    builderContext.decreaseIndent();
    
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  
    
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // This must pick the same branch and give the same parameters as renderTemplate. Otherwise the
    // built tree and the rendered HTML would disagree about which child exists.
    if ((boolean) this.editMode) {
      {
        
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
        childTemplateParameters.put("onSubmit", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
        childTemplateParameters.put("onCancel", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
        
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "ecwi";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is added directly to the current component, and its
          // ref name is not set here.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The one-argument constructor gives the child its default template name rather than
          // ecwi.
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      {
        
        final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
        childTemplateParameters.put("onDelete", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDelete"));
        
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "vwi";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    
    
  }
  
  /**
   * Called from the click handler and from the togglers passed to the editor.
   */
  public void toggleEditMode() {
    this.editMode = !(this.editMode);
    // The refresh re-renders this component, so renderTemplate picks the child for the new
    // editMode value.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // The client call commonController.workItemsRefreshed() is queued after the refresh response,
    // as a JavaScript eval.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(){
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("commonController.workItemsRefreshed();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
  
  /**
   * Returns a new callback each time. It can be passed to a child and, when invoked, toggles this
   * instance.
   */
  private _FunctionTypes._void_P0_E0 getToggler() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueWorkItem_HtmlTemplateComponent.this.toggleEditMode();
      }
    };
  }
}
