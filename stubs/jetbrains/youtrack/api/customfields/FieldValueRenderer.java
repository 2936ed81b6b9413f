// Stand-in of the host's API: renders a custom field value as text.
package jetbrains.youtrack.api.customfields;

public abstract class FieldValueRenderer<T> {
    protected String nullValueText;

    public FieldValueRenderer(String nullValueText) {
        this.nullValueText = nullValueText;
    }

    public abstract String renderValue(T value, DetalizationLevel level);

    public String getPresentation(T value) {
        return renderValue(value, DetalizationLevel.PRIMITIVE);
    }
}
