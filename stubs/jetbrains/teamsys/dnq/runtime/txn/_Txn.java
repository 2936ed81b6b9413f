// Stand-in of the host's API: runs code in a transaction of the thread's session.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import kotlinx.dnq.store.StaticStoreContainer;

public class _Txn {
  public static void run(_FunctionTypes._void_P0_E0 code) {
    code.invoke();
    DnqUtils.getCurrentTransientSession().flush();
  }

  /** Runs the code as a new transaction would: it reads the values that the last flush kept. */
  public static <T> T evalNew(_FunctionTypes._return_P0_E0<T> code) {
    return StaticStoreContainer.store.inNewTransaction(code::invoke);
  }
}
