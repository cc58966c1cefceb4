/*
 * Binder interface for two participant requests: toggling a raised hand and kicking a participant
 * by id, each passing a callback object. Stub checks the interface token, reads the id and
 * callback in the order Proxy writes them, and dispatches; asInterface returns the local object
 * when in process or wraps a remote binder in Proxy. Both calls are one-way and return nothing, so
 * the passed callback is the only channel the interface offers for a result.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IParticipantActions extends IInterface {
  public static final String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantActions";

  void toggleHandRaised(IActionsResultCallback cb) throws RemoteException;
  void kickParticipant(int participantId, IActionsResultCallback cb) throws RemoteException;

  public abstract static class Stub extends Binder implements IParticipantActions {

    /**
     * Proxy sends and Stub dispatches by these shared codes, so both must agree on the offsets.
     */
    static final int TRANSACTION_toggleHandRaised = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_kickParticipant = (IBinder.FIRST_CALL_TRANSACTION + 1);

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IParticipantActions asInterface(IBinder obj) {
      if (obj == null) return (null);

      // Returning the local object skips parceling for same-process callers.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IParticipantActions) return ((IParticipantActions) iin);
        return (new Proxy(obj));
    }

    public IBinder asBinder() {
      return (this);
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The check matches the token Proxy writes first and throws on a mismatch.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);

      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return (true);
      }
      switch (code) {
        case TRANSACTION_toggleHandRaised: {
          IActionsResultCallback cb = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
          this.toggleHandRaised(cb);
          break;
        }

        case TRANSACTION_kickParticipant: {
          // The id int is read before the callback binder, matching kickParticipant's write order;
          // swapping either side misreads both fields.
          int participantId = data.readInt();
          IActionsResultCallback cb = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
          this.kickParticipant(participantId, cb);
          break;
        }

        default: {
          return (super.onTransact(code, data, reply, flags));
        }
      }
        // Handled codes return true with an empty reply, as the one-way callers expect none.
        return (true);
    }

    private static class Proxy implements IParticipantActions {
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

      public void toggleHandRaised(IActionsResultCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(cb);
          // FLAG_ONEWAY means this returns without waiting for toggleHandRaised to run remotely.
          mRemote.transact(Stub.TRANSACTION_toggleHandRaised, _data, null, FLAG_ONEWAY);
        } finally {
          // Recycled in finally so the pooled parcel is returned even if transact throws.
          _data.recycle();
        }
      }

      public void kickParticipant(int participantId, IActionsResultCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(participantId);
          _data.writeStrongInterface(cb);
          mRemote.transact(Stub.TRANSACTION_kickParticipant, _data, null, FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }

  /**
   * Empty implementation; asBinder returns null, so it has no Binder behind it.
   */
  public class Default implements IParticipantActions {
    public void toggleHandRaised(IActionsResultCallback cb) throws RemoteException {}
    public void kickParticipant(int participantId, IActionsResultCallback cb) throws RemoteException {}
    public IBinder asBinder() {
      return null;
    }
  }
}
