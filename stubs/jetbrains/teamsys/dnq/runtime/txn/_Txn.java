// Stand-in of the host's API: runs code in a transaction of the thread's session.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class _Txn {
  public static void run(_FunctionTypes._void_P0_E0 code) {
    code.invoke();
    DnqUtils.getCurrentTransientSession().flush();
  }

  public static <T> T evalNew(_FunctionTypes._return_P0_E0<T> code) {
    return code.invoke();
  }
}
