/*
 * Defines a Binder interface through which one side tells the other to create a participant
 * extension or a call-details extension, or to remove all extensions. Stub receives incoming
 * transactions, checks the interface token, reads the arguments in the exact order Proxy writes
 * them, and dispatches to the abstract methods; Proxy does the reverse for a remote IBinder.
 * asInterface chooses between the local object and a new Proxy. All three calls are one-way, so
 * callers get no return value and do not wait for the handler to finish; Default supplies empty
 * bodies.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICapabilityExchangeListener extends IInterface {
  public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ICapabilityExchangeListener";

  void onCreateParticipantExtension(int version, int[] actions, IParticipantStateListener l) throws RemoteException;
  void onCreateCallDetailsExtension(int version, int[] actions, ICallDetailsListener l, String packageName) throws RemoteException;
  void onRemoveExtensions() throws RemoteException;

  public abstract static class Stub extends Binder implements ICapabilityExchangeListener {

    /**
     * Each call is identified by its offset from FIRST_CALL_TRANSACTION, and Proxy and Stub share
     * these constants, so renumbering one breaks the match between what is sent and what is
     * dispatched.
     */
    static final int TRANSACTION_onCreateParticipantExtension = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onCreateCallDetailsExtension = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onRemoveExtensions = (IBinder.FIRST_CALL_TRANSACTION + 2);

    public Stub() {
      // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this object when
      // the caller is in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static ICapabilityExchangeListener asInterface(IBinder obj) {
      if (obj == null) return (null);

      // A non-null result means obj is in this process, so calls go straight to it without
      // parceling; otherwise every call goes through a new Proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof ICapabilityExchangeListener) return ((ICapabilityExchangeListener) iin);
        return (new Proxy(obj));
    }

    public IBinder asBinder() {
      return (this);
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Rejects transactions whose leading token is not DESCRIPTOR, which Proxy writes first;
      // system codes such as INTERFACE_TRANSACTION fall outside this range and skip the check.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);

      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return (true);
      }
      switch (code) {
        case TRANSACTION_onCreateParticipantExtension: {
          int version = data.readInt();
          // Reads must follow the Proxy write order: int, int array, binder, and for call details
          // a trailing string.
          int[] actions = data.createIntArray();
          IParticipantStateListener l = IParticipantStateListener.Stub.asInterface(data.readStrongBinder());
          this.onCreateParticipantExtension(version, actions, l);
          break;
        }

        case TRANSACTION_onCreateCallDetailsExtension: {
          int version = data.readInt();
          int[] actions = data.createIntArray();
          ICallDetailsListener listener = ICallDetailsListener.Stub.asInterface(data.readStrongBinder());
          String packageName = data.readString();
          this.onCreateCallDetailsExtension(version, actions, listener, packageName);
          break;
        }

        case TRANSACTION_onRemoveExtensions: {
          this.onRemoveExtensions();
          break;
        }

        // Unknown codes go to Binder's default handling, which decides the return value.
        default: {
          return (super.onTransact(code, data, reply, flags));
        }
      }
        // Nothing is written to reply for the three calls, matching Proxy, which passes no reply
        // parcel.
        return (true);
    }

    private static class Proxy implements ICapabilityExchangeListener {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      public IBinder asBinder() {
        return (mRemote);
      }

      public String getInterfaceDescriptor() {
        return (DESCRIPTOR);
      }

      public void onCreateParticipantExtension(int version, int[] actions, IParticipantStateListener l) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(version);
          _data.writeIntArray(actions);
          _data.writeStrongInterface(l);
          // FLAG_ONEWAY returns once the data is queued, so exceptions from the remote handler
          // never reach this caller.
          mRemote.transact(Stub.TRANSACTION_onCreateParticipantExtension, _data, null, FLAG_ONEWAY);
        } finally {
          // The parcel comes from the pool via obtain, so it is recycled in finally even when
          // transact throws.
          _data.recycle();
        }
      }

      public void onCreateCallDetailsExtension(int version, int[] actions, ICallDetailsListener l, String packageName)
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(version);
          _data.writeIntArray(actions);
          _data.writeStrongInterface(l);
          _data.writeString(packageName);
          mRemote.transact(Stub.TRANSACTION_onCreateCallDetailsExtension, _data, null, FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onRemoveExtensions() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onRemoveExtensions, _data, null, FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }

  /**
   * Empty implementation whose asBinder returns null, so no Binder stands behind it.
   */
  public class Default implements ICapabilityExchangeListener {
    public void onCreateParticipantExtension(int version, int[] actions, IParticipantStateListener l) throws RemoteException {}
    public void onCreateCallDetailsExtension(int version, int[] actions, ICallDetailsListener l, String packageName)
            throws RemoteException {}
    public void onRemoveExtensions() throws RemoteException {}
    public IBinder asBinder() {
      return null;
    }
  }
}
