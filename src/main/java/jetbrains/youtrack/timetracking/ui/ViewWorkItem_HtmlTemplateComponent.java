/*
 * Renders one work item as a one-row HTML table and maintains its two child components: a
 * WorkItemUserInfo child given the item's "author" association, and a WorkItemContent child under
 * ref name "wic" given the item and its onDelete callback. renderTemplate writes the table markup
 * and renders each child inside the row. doBuildComponentTree builds the same two children without
 * emitting markup. On both paths, a child left from an earlier pass under the same ref name is
 * reused with fresh parameters; otherwise a new one is created. The "item" and "onDelete" values
 * are read from the current component's template parameters at each use.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ViewWorkItem_HtmlTemplateComponent extends TemplateComponent {
  // Main Constructor
  public ViewWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  // Empty Parameters Constructor
  public ViewWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  // Main Constructor With TemplateActionController As Parameter
  public ViewWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  // Main Constructor With TemplateActionController As Parameter
  public ViewWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Empty Root Constructor
  public ViewWorkItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Root constructor with parameters; the template name is fixed to "ViewWorkItem" and there is
    // no parent or action controller.
    super(null, null, "ViewWorkItem", templateParameters);
  }

  // Empty Root Constructor With No Parameters
  public ViewWorkItem_HtmlTemplateComponent() {
    super(null, null, "ViewWorkItem");
  }

  // Override of Render Template Method
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The id combines the "wiViewer" key with the item entity, so each work item yields its own
    // id. The same key and argument are passed to checkId below for the table's id attribute.
    String id = ParameterUtil.getParameterString("wiViewer", new Object[]{
      (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")
    });
    // Registers this table's id as the element to refresh before tryRenderHidden runs, and
    // tryRenderHidden receives the same id.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method ends here and neither the table nor either
    // child is rendered in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table id=\"");
    // The checkId result is HTML-escaped before it goes into the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("wiViewer", new Object[]{
      (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item")
    })));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Each increaseIndent here is matched by a decreaseIndent after the children, which keeps the
    // closing tags aligned with their openers.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      Map<String, Object> _params_01 = TemplateComponent.newParamsMap();
      // The author is looked up through the item's to-one "author" association and passed on as
      // the child's only parameter.
      _params_01.put("author", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "author"));

      TemplateComponent _parent = builderContext.getCurrentTemplateComponent();

      TemplateComponent _component;
      if (_parent != null) {
        String _ref_name = "WorkItemUserInfo";
        // Reusing the child from the previous pass keeps that component instance. Its parameters
        // are replaced with the new map so that it shows the current author.
        TemplateComponent _oldChildTemplate = builderContext.getOldChildTemplateComponent(_ref_name);
        if (_oldChildTemplate == null) {
          _component = new WorkItemUserInfo_HtmlTemplateComponent(_parent, _ref_name, _params_01);
        } else {
          _component = _oldChildTemplate;
          _component.setTemplateParameters(_params_01);
        }
      } else {
        // With no current component there is no parent to attach to, so the child is created with
        // a null controller, parent and name.
        _component = new WorkItemUserInfo_HtmlTemplateComponent(null, null, null, _params_01);
      }
      // The ref name is set on both branches, so a later pass finds this child again under
      // "WorkItemUserInfo".
      _component.setRefName("WorkItemUserInfo");

      // This reads the same current component as _parent, so registration is skipped exactly when
      // the child was created without a parent.
      TemplateComponent _parent_01 = builderContext.getCurrentTemplateComponent();
      if (_parent_01 != null) {
        _parent_01.addChildTemplateComponent(_component.getTemplateName(), _component);
      }
      // The child renders into the same builder, so its markup lands inside the open tr.
      TemplateComponent.buildTemplateComponent(_component, builderContext);

    }
    {
      Map<String, Object> _params_01 = TemplateComponent.newParamsMap();
      _params_01.put("item", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"));
      // onDelete is forwarded as a no-argument void function and may be absent; WorkItemContent
      // checks it for null before calling it.
      _params_01.put("onDelete", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDelete"));

      TemplateComponent _parent = builderContext.getCurrentTemplateComponent();

      TemplateComponent _component;
      if (_parent != null) {
        String _ref_name = "wic";
        TemplateComponent _oldChildTemplate = builderContext.getOldChildTemplateComponent(_ref_name);
        if (_oldChildTemplate == null) {
          _component = new WorkItemContent_HtmlTemplateComponent(_parent, _ref_name, _params_01);
        } else {
          _component = _oldChildTemplate;
          _component.setTemplateParameters(_params_01);
        }
      } else {
        _component = new WorkItemContent_HtmlTemplateComponent(null, null, null, _params_01);
      }
      _component.setRefName("wic");

      TemplateComponent _parent_01 = builderContext.getCurrentTemplateComponent();
      if (_parent_01 != null) {
        _parent_01.addChildTemplateComponent(_component.getTemplateName(), _component);
      }
      TemplateComponent.buildTemplateComponent(_component, builderContext);

    }
    // The two decreaseIndent calls undo the levels opened after tr and table, in reverse order of
    // opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  // Override of buildComponentTree Method
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      // Builds the same two children in the same order as renderTemplate, reusing earlier
      // instances by ref name, but writes no markup.
      Map<String, Object> _params_01 = TemplateComponent.newParamsMap();
      _params_01.put("author", AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "author"));

      TemplateComponent _component;
      TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
      if (_parent != null) {

        String _ref_name = "WorkItemUserInfo";
        TemplateComponent _oldChildTemplate = builderContext.getOldChildTemplateComponent(_ref_name);
        if (_oldChildTemplate != null) {
          _component = _oldChildTemplate;
          _component.setTemplateParameters(_params_01);
        } else {
          _component = new WorkItemUserInfo_HtmlTemplateComponent(_parent, _ref_name, _params_01);
        }
        // Unlike renderTemplate, the child is registered with the parent right here, inside the
        // non-null branch.
        _parent.addChildTemplateComponent(_component.getTemplateName(), _component);
      } else {
        // The root branch uses the one-argument constructor, and setRefName is not called on this
        // path.
        _component = new WorkItemUserInfo_HtmlTemplateComponent(_params_01);
      }
      // Hands the child to buildComponentTree with the same builder context, so that its own
      // subtree is built in turn.
      TemplateComponent.buildComponentTree(_component, builderContext);
    }

    {
      Map<String, Object> _params_01 = TemplateComponent.newParamsMap();
      _params_01.put("item", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"));
      _params_01.put("onDelete", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDelete"));

      TemplateComponent _component;
      TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
      if (_parent != null) {

        String _ref_name = "wic";
        TemplateComponent _oldChildTemplate = builderContext.getOldChildTemplateComponent(_ref_name);
        if (_oldChildTemplate != null) {
          _component = _oldChildTemplate;
          _component.setTemplateParameters(_params_01);
        } else {
          _component = new WorkItemContent_HtmlTemplateComponent(_parent, _ref_name, _params_01);
        }
        _parent.addChildTemplateComponent(_component.getTemplateName(), _component);
      } else {
        // For WorkItemContent this constructor names the template "WorkItemContent" rather than
        // the ref name "wic".
        _component = new WorkItemContent_HtmlTemplateComponent(_params_01);
      }
      TemplateComponent.buildComponentTree(_component, builderContext);
    }
  }
}
