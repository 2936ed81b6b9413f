// Stand-in of the host's API: builds the URIs of REST resources.
package webr.framework.url;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtil {
  private UrlUtil() {
  }

  public static RestUri getRestPathUri(String... pathElements) {
    return new RestUri("/rest").addPathElements(pathElements);
  }

  /** A REST path under construction. */
  public static class RestUri {
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    private RestUri(String base) {
      this.path = new StringBuilder(base);
    }

    public RestUri addPathElements(String... elements) {
      for (String element : elements) {
        path.append('/').append(element);
      }
      return this;
    }

    /** Name/value pairs. */
    public RestUri addQueryParameters(String... namesAndValues) {
      for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
        query.append(query.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]);
      }
      return this;
    }

    public URI toURI() {
      try {
        return new URI(null, null, path.toString(), query.length() == 0 ? null : query.toString(), null);
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }
}
