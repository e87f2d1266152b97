/*
 * Defines a four-call binder interface for starting, cancelling, updating progress of and removing
 * downloads identified by an id and content type. Stub receives transactions and dispatches them
 * by code to its own abstract methods, reading arguments in the same order that Proxy writes them.
 * asInterface returns the local object when caller and implementation share a process, and
 * otherwise wraps the binder in a Proxy. When a remote transact reports failure, Proxy hands the
 * call to the static default implementation, if one has been assigned. Default is a no-op
 * implementation.
 */
package com.talbeza.android.sh_jumpstore;

import android.os.IBinder;
import android.os.IInterface;

public interface IMGDownloadManager extends android.os.IInterface {

    void removeDownload(String id, int contentType)
            throws android.os.RemoteException;

    void cancelDownload(String id, int contentType, String extra)
            throws android.os.RemoteException;

    void updateDownloadProgress(String id, int contentType, int total, String extra)
            throws android.os.RemoteException;

    void startDownload(String id, int contentType, String extra) throws android.os.RemoteException;

    /**
     * Default implementation for IMGDownloadManager.
     */
    class Default implements IMGDownloadManager {
        /**
         * A Default instance is not backed by any binder.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * ダウンロード開始
         */
        @Override
        public void startDownload(String id, int contentType, String extra) {
            // 何もしない
        }

        /**
         * ダウンロード中止
         */
        @Override
        public void cancelDownload(String id, int contentType, String extra) {
            // 何もしない
        }

        /**
         * ダウンロード進捗更新
         */
        @Override
        public void updateDownloadProgress(String id, int contentType, int total, String extra) {
            // 何もしない
        }

        /**
         * ダウンロード削除
         */
        @Override
        public void removeDownload(String id, int contentType) {
            // 何もしない
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    @SuppressWarnings("deprecation")
    abstract class Stub extends android.os.Binder implements IMGDownloadManager {

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.talbeza.android.sh_jumpstore.IMGDownloadManager";

        /**
         * The transaction codes are offsets from FIRST_CALL_TRANSACTION. Both sides must agree on
         * them, and removeDownload is 1 while cancelDownload is 2, which is not the declaration
         * order.
         */
        @SuppressWarnings("hiding")
        static final int TRANSACTION_startDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @SuppressWarnings("hiding")
        static final int TRANSACTION_removeDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        @SuppressWarnings("hiding")
        static final int TRANSACTION_cancelDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        @SuppressWarnings("hiding")
        static final int TRANSACTION_updateDownloadProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Cast an IBinder object into an
         * com.talbeza.android.sh_jumpstore.IMGDownloadManager interface,
         * generating a proxy if needed.
         */
        public static IMGDownloadManager asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            // Within the same process, this finds the Stub attached in its constructor, so calls
            // go straight to it without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMGDownloadManager))) {
                return ((IMGDownloadManager) iin);
            }
            // A binder from another process, or one registered under a different descriptor, gets
            // a Proxy that marshals each call.
            return new Proxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
            // Answers the standard descriptor query by replying with the interface name.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_startDownload: {
                // Throws SecurityException if the caller's token differs from DESCRIPTOR. The
                // reads that follow must mirror Proxy's writes: string, int, string.
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                int contentType = data.readInt();
                String extra = data.readString();
                this.startDownload(id, contentType, extra);
                // Writes a success marker that the caller's readException consumes; without it,
                // the reply would be read incorrectly.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_cancelDownload: {
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                int contentType = data.readInt();
                String extra = data.readString();
                this.cancelDownload(id, contentType, extra);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateDownloadProgress: {
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                int contentType = data.readInt();
                // Here the order is string, int, int, string, matching
                // Proxy.updateDownloadProgress.
                int total = data.readInt();
                String extra = data.readString();
                this.updateDownloadProgress(id, contentType, total, extra);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_removeDownload: {
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                int contentType = data.readInt();
                this.removeDownload(id, contentType);
                reply.writeNoException();
                return true;
            }
            default: {
                // Codes not listed here go to Binder's own handling of the standard system codes.
                return super.onTransact(code, data, reply, flags);
            }
            }
        }

        /**
         * Client side used for binders in another process. Each method packs its arguments into a
         * Parcel, sends them with a blocking transact call and reads back the result.
         */
        private static class Proxy implements IMGDownloadManager {
            public android.os.IBinder remote;

            public Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void startDownload(String id, int contentType, String extra)
                    throws android.os.RemoteException {
                // Both parcels come from a pool and are recycled in the finally block, even when
                // transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(contentType);
                    data.writeString(extra);
                    // Flags 0 makes this a synchronous call that waits for the reply parcel.
                    boolean _status = remote.transact(
                            Stub.TRANSACTION_startDownload, data, reply, 0);
                    // A false status with a default implementation set sends the call to that
                    // implementation and skips reading the reply. With no default, execution goes
                    // on to readException.
                    if (!_status
                            && getDefaultImpl() != null) {
                        getDefaultImpl().startDownload(id, contentType, extra);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelDownload(String id, int contentType, String extra)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(contentType);
                    data.writeString(extra);
                    boolean _status = remote.transact(
                            Stub.TRANSACTION_cancelDownload, data, reply, 0);
                    if (!_status
                            && getDefaultImpl() != null) {
                        getDefaultImpl().cancelDownload(id, contentType, extra);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateDownloadProgress(String id, int contentType, int total,
                    String extra) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(contentType);
                    // The total is written between the content type and the extra string, matching
                    // the read order in onTransact.
                    data.writeInt(total);
                    data.writeString(extra);
                    boolean _status = remote.transact(
                            Stub.TRANSACTION_updateDownloadProgress, data,
                            reply, 0);
                    if (!_status
                            && getDefaultImpl() != null) {
                        getDefaultImpl().updateDownloadProgress(id, contentType, total,
                                extra);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeDownload(String id, int contentType)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(contentType);
                    // This call carries no extra string, so only the id and content type are sent.
                    boolean _status = remote.transact(
                            Stub.TRANSACTION_removeDownload, data, reply, 0);
                    if (!_status
                            && getDefaultImpl() != null) {
                        getDefaultImpl().removeDownload(id, contentType);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Null until assigned. While it is null, a false transact status is not acted on.
             */
            public static IMGDownloadManager sDefaultImpl;
        }

        /**
         * Returns the default implementation if the transactCode is unknown or
         * it is not overrode.
         */
        public static IMGDownloadManager getDefaultImpl() {
            // Reads the static field on Proxy, shared by all Proxy instances in the process.
            return Proxy.sDefaultImpl;
        }
    }
}
