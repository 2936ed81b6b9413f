// Stand-in of the host's API: escapes text for a JavaScript string literal.
package jetbrains.mps.webr.javascript.runtime.escape;

public final class JsStringUtil {
  private JsStringUtil() {
  }

  /** The text to put between quotes in a script; null gives "". */
  public static String stringLiteral(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '/': sb.append(i > 0 && text.charAt(i - 1) == '<' ? "\\/" : "/"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }
}
