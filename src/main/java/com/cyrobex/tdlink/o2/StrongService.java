/*
 * Implementations extend Stub and supply the three methods, and the binder they hand out is the
 * Stub itself.
 */
package com.cyrobex.tdlink.o2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Written by hand in the shape of an AIDL interface: the services hand out a Stub as their binder
 * so a bound client can start, stop or set up the meter connection service.
 */
public interface StrongService extends IInterface {

    void startService() throws RemoteException;

    void stopService() throws RemoteException;

    void initAndroidBluetoothConnection() throws RemoteException;

    abstract class Stub extends Binder implements StrongService {
        private static final String DESCRIPTOR = "com.cyrobex.tdlink.o2.StrongService";

        public Stub() {
            // attachInterface stores this object under DESCRIPTOR, so
            // queryLocalInterface(DESCRIPTOR) returns it and a client in the same process can cast
            // it to StrongService.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
