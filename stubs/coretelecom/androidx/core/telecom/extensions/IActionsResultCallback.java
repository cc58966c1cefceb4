// Stand-in for androidx.core:core-telecom (not served here): the IActionsResultCallback binder interface that the app's copies of
// the library's ICapabilityExchangeListener / IParticipantActions read from a Parcel. It carries no calls of its own.
package androidx.core.telecom.extensions;

import android.os.IBinder;
import android.os.IInterface;

public interface IActionsResultCallback extends IInterface {
  abstract class Stub {
    public static IActionsResultCallback asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface local = obj.queryLocalInterface("androidx.core.telecom.extensions.IActionsResultCallback");
      return local instanceof IActionsResultCallback ? (IActionsResultCallback) local : () -> obj;
    }
  }
}
