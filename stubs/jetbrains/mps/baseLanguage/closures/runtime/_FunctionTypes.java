// Stand-in of the host's API: the function types of the closures runtime.
package jetbrains.mps.baseLanguage.closures.runtime;

public final class _FunctionTypes {
  private _FunctionTypes() {
  }

  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P1_E0<T> {
    void invoke(T t);
  }

  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, T> {
    R invoke(T t);
  }
}
