// Stand-in of the host's API: a field value text that could not be parsed, with a tip for the user.
package jetbrains.charisma.customfields.simple.common;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class ValueParseException extends RuntimeException {
    private final String tip;

    public ValueParseException(LocalizationObject id, String tip) {
        super(String.valueOf(id));
        this.tip = tip;
    }

    public String getTip() {
        return tip;
    }
}
