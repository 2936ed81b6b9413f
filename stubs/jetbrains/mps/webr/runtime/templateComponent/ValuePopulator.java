// Stand-in of the host's API: writes a posted bound value back to its holder.
package jetbrains.mps.webr.runtime.templateComponent;

public interface ValuePopulator {
  void populate(BoundValue boundValue, ITemplateComponentProvider provider);
}
