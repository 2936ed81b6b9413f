// Stand-in of the host's API: the key strokes of the UI actions.
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKeyContainer {
  KeyStroke getKeyStroke(String name);

  interface KeyStroke {
    String getPresentation();
  }
}
