// Stand-in of the host's API: an issue's value of a simple custom field, read and written as text or value.
package jetbrains.charisma.customfields.simple.common;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public class StringBasedFieldWrapper<T> {
    private final IssueContainer issue;
    /** The project custom field. */
    protected final Entity field;
    private final SimpleCustomFieldType<?, T> fieldType;
    protected FieldValueRenderer<T> valueRenderer;

    @SuppressWarnings("unchecked")
    public StringBasedFieldWrapper(IssueContainer issue, Entity field, CustomFieldType prototype) {
        this.issue = issue;
        this.field = field;
        this.fieldType = (SimpleCustomFieldType<?, T>) prototype;
        Object nullValueText = field.getProperty("nullValueText");
        this.valueRenderer = fieldType.getValueRenderer(nullValueText == null ? "" : (String) nullValueText);
    }

    public Entity getIssue() {
        return issue.getIssue();
    }

    public FieldValueRenderer<T> getValueRenderer() {
        return valueRenderer;
    }

    public Object getFieldValue() {
        return fieldType.getValue(getIssue(), field.getLink("prototype"));
    }

    /** Refused (by the project field's class) when the field may not be edited. */
    @SuppressWarnings("unchecked")
    public void setFieldValue(Object value) {
        ((SimpleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "SimpleProjectCustomField")).assertCanBeEdited(field);
        fieldType.setValue(getIssue(), field.getLink("prototype"), (T) value);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) getFieldValue();
    }

    public void setValue(T value) {
        setFieldValue(value);
    }
}
