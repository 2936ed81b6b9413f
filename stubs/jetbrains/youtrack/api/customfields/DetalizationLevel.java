// Stand-in of the host's API: how much detail a field value's rendering carries.
package jetbrains.youtrack.api.customfields;

public enum DetalizationLevel {
    API, RAW, PRIMITIVE, PRIMITIVE_NO_LOCALIZATION, FULL
}
