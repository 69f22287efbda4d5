package host;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Test helper: another app's view of a service the app binds out. */
public final class OtherApp {

    private OtherApp() {
    }

    /**
     * The binder as another process gets it: it offers no local interface, so the AIDL's
     * asInterface builds its proxy, and every call goes through parcels to the service's stub.
     */
    public static IBinder remote(final IBinder service) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
    }
}
