/*
 * Defines a Binder IPC contract for a download service. Callers can start a download from a URL or
 * from an in-memory byte array, list queued and downloading entries, and check for or remove
 * stored content. On the calling side, asInterface returns a Proxy when the binder lives in
 * another process. Proxy writes the arguments into a Parcel and sends them under a per-method
 * transaction code. Stub.onTransact reads them back in the same order, calls the abstract method,
 * and writes an exception marker followed by the result. Default returns 0, false or null from
 * each method and can be registered as the fallback used when a transaction is not handled.
 */
package com.talbeza.android.sh_jumpstore;

import android.os.IInterface;

import java.util.List;

public interface IMGDownloadService extends IInterface
{
    /**
     * Marshalled in exactly this parameter order. The int result is passed back unchanged from the
     * remote implementation. p6 travels as a binder, so the receiving side gets an interface it
     * can call into the caller's process, or null if the caller passed null.
     */
    int startDownload(java.lang.String p0, java.lang.String p1, long p2, java.lang.String p3, java.lang.String p4, boolean p5, com.talbeza.android.sh_jumpstore.IMGDownloadManager p6, boolean p7, int p8) throws android.os.RemoteException;

    /**
     * Same shape as startDownload, but with a byte array and a separate int in place of the URL
     * and length, plus a tenth int argument. The whole array is written whatever the int says.
     */
    int startDownloadWithData(java.lang.String p0, byte[] p1, int p2, java.lang.String p3, java.lang.String p4, boolean p5, com.talbeza.android.sh_jumpstore.IMGDownloadManager p6, boolean p7, int p8, int p9) throws android.os.RemoteException;

    /**
     * p1 is an output list. The stub fills a fresh empty list, and the Proxy writes the returned
     * strings into the caller's list after reading the int result.
     */
    int queryDownloadingList(com.talbeza.android.sh_jumpstore.IMGDownloadManager p0, List<String> p1) throws android.os.RemoteException;

    /**
     * Declares no RemoteException. The Proxy turns a remote failure into a return of 0. The
     * untyped list is filled with whatever values the remote side wrote.
     */
    int queryDownloadList(com.talbeza.android.sh_jumpstore.IMGDownloadManager p0, List p1);

    /**
     * Looks up one entry by the string key; the answer crosses the binder as an int, where nonzero
     * means true.
     */
    boolean isQueued(java.lang.String p0) throws android.os.RemoteException;

    boolean isDownloading(java.lang.String p0) throws android.os.RemoteException;

    boolean hasContent(java.lang.String p0, java.lang.String p1) throws android.os.RemoteException;

    /**
     * The boolean flag travels as 1 or 0; the int result is whatever the remote implementation
     * returns.
     */
    int removeContent(java.lang.String p0, boolean p1) throws android.os.RemoteException;

    /**
     * Server-side base class: a service subclasses it, implements the eight methods, and returns
     * it as its binder.
     */
    abstract public static class Stub extends android.os.Binder implements com.talbeza.android.sh_jumpstore.IMGDownloadService
    {
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it in the
            // same process. That is how asInterface skips the Proxy for local callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talbeza.android.sh_jumpstore.IMGDownloadService interface,
         * generating a proxy if needed.
         */
        public static com.talbeza.android.sh_jumpstore.IMGDownloadService asInterface(android.os.IBinder obj)
        {
            // A null binder, for example from a failed bind, yields null rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // In the service's own process the binder is this Stub, so the object is returned
            // directly and calls skip marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.talbeza.android.sh_jumpstore.IMGDownloadService))) {
                return ((com.talbeza.android.sh_jumpstore.IMGDownloadService) iin);
            }
            // Otherwise a new Proxy wraps the binder on every call; nothing is cached.
            return new com.talbeza.android.sh_jumpstore.IMGDownloadService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Each case must read arguments in the same order and with the same types the matching
            // Proxy method writes them. A mismatch shifts every later read.
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query without checking the interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_queryDownloadingList: {
                    // Checks the interface token the Proxy wrote first with writeInterfaceToken. A
                    // call made under another descriptor is rejected before any argument is read.
                    data.enforceInterface(descriptor);
                    com.talbeza.android.sh_jumpstore.IMGDownloadManager _arg0;
                    // A null binder becomes a null manager, since
                    // IMGDownloadManager.Stub.asInterface returns null for null.
                    _arg0 = com.talbeza.android.sh_jumpstore.IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    // The implementation fills this empty list. It is written after the int
                    // result, which is the order the Proxy reads them in.
                    java.util.ArrayList<String> _arg1_arr = new java.util.ArrayList<String>();
                    java.util.List<String> _arg1 = _arg1_arr;
                    int _result = this.queryDownloadingList(_arg0, _arg1_arr);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeStringList(_arg1);
                    return true;
                }
                case TRANSACTION_startDownload: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    long _arg2;
                    _arg2 = data.readLong();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    java.lang.String _arg4;
                    _arg4 = data.readString();
                    boolean _arg5;
                    // Booleans travel as ints: 0 means false and any other value means true, so 1
                    // and 5 both become true.
                    _arg5 = (0 != data.readInt());
                    com.talbeza.android.sh_jumpstore.IMGDownloadManager _arg6;
                    _arg6 = com.talbeza.android.sh_jumpstore.IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    boolean _arg7;
                    _arg7 = (0 != data.readInt());
                    int _arg8;
                    _arg8 = data.readInt();
                    int _result = this.startDownload(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startDownloadWithData: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    byte[] _arg1;
                    // createByteArray reads the length prefix and the bytes together; a null array
                    // written by the caller comes back as null.
                    _arg1 = data.createByteArray();
                    int _arg2;
                    _arg2 = data.readInt();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    java.lang.String _arg4;
                    _arg4 = data.readString();
                    boolean _arg5;
                    _arg5 = (0 != data.readInt());
                    com.talbeza.android.sh_jumpstore.IMGDownloadManager _arg6;
                    _arg6 = com.talbeza.android.sh_jumpstore.IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    boolean _arg7;
                    _arg7 = (0 != data.readInt());
                    int _arg8;
                    _arg8 = data.readInt();
                    int _arg9;
                    _arg9 = data.readInt();
                    int _result = this.startDownloadWithData(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryDownloadList: {
                    data.enforceInterface(descriptor);
                    com.talbeza.android.sh_jumpstore.IMGDownloadManager _arg0;
                    _arg0 = com.talbeza.android.sh_jumpstore.IMGDownloadManager.Stub.asInterface(data.readStrongBinder());
                    java.util.ArrayList _arg1;
                    // A raw list: writeList writes each element with writeValue, so the
                    // implementation may only add values that Parcel can write.
                    _arg1 = new java.util.ArrayList();
                    int _result = this.queryDownloadList(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeList(_arg1);
                    return true;
                }
                case TRANSACTION_removeContent: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    int _result = this.removeContent(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasContent: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean _result = this.hasContent(_arg0, _arg1);
                    reply.writeNoException();
                    // Boolean results go back as 1 or 0, which the Proxy turns into true or false
                    // with a nonzero test.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isQueued: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.isQueued(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isDownloading: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.isDownloading(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // codes and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation used across processes: each method turns a call into one
         * synchronous transact on mRemote.
         */
        private static class Proxy implements com.talbeza.android.sh_jumpstore.IMGDownloadService
        {
            /**
             * The binder of the remote Stub; asBinder exposes it, so a Proxy can itself be passed
             * back across the binder.
             */
            public android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public int startDownload(java.lang.String toke, java.lang.String url, long expectedContentLength, java.lang.String localPath, java.lang.String contentTag, boolean flgHptPatch, com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, boolean bWifiOnly, int retryCount) throws android.os.RemoteException
            {
                // Both parcels come from Parcel's pool and go back to it in the finally block on
                // every path: normal return, the default-implementation return, or an exception.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    // The token must come first, because Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(toke);
                    _data.writeString(url);
                    _data.writeLong(expectedContentLength);
                    _data.writeString(localPath);
                    _data.writeString(contentTag);
                    _data.writeInt(((flgHptPatch) ? (1) : (0)));
                    // A null manager is sent as a null binder, so the stub receives a null
                    // manager.
                    _data.writeStrongBinder((((manager != null)) ? (manager.asBinder()) : (null)));
                    _data.writeInt(((bWifiOnly) ? (1) : (0)));
                    _data.writeInt(retryCount);
                    // Flag 0 makes this a two-way call, so the thread blocks until the service has
                    // written the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startDownload, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. If a
                    // default implementation is registered, it answers instead and the reply is
                    // not read.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().startDownload(toke, url, expectedContentLength, localPath, contentTag, flgHptPatch, manager, bWifiOnly, retryCount);
                    }
                    // Rethrows an exception the remote side wrote into the reply. In the normal
                    // case it just steps past the no-exception marker written by the stub.
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int startDownloadWithData(java.lang.String toke, byte[] jSData, int iDataLength, java.lang.String localPath, java.lang.String contentTag, boolean flgHptPatch, com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, boolean bWifiOnly, int retryCount, int priority) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(toke);
                    // The array is written with its own length prefix; iDataLength follows as an
                    // independent int.
                    _data.writeByteArray(jSData);
                    _data.writeInt(iDataLength);
                    _data.writeString(localPath);
                    _data.writeString(contentTag);
                    _data.writeInt(((flgHptPatch) ? (1) : (0)));
                    _data.writeStrongBinder((((manager != null)) ? (manager.asBinder()) : (null)));
                    _data.writeInt(((bWifiOnly) ? (1) : (0)));
                    _data.writeInt(retryCount);
                    // priority is the last field written and exists only in this transaction.
                    _data.writeInt(priority);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startDownloadWithData, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().startDownloadWithData(toke, jSData, iDataLength, localPath, contentTag, flgHptPatch, manager, bWifiOnly, retryCount, priority);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int queryDownloadingList(com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, List<String>keyList) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((manager != null)) ? (manager.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_queryDownloadingList, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The fallback is handed the caller's own list to fill directly.
                        return getDefaultImpl().queryDownloadingList(manager, keyList);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The result list follows the int in the reply and is written into the
                    // caller's keyList.
                    _reply.readStringList(keyList);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int queryDownloadList(com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, List keyList)
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((manager != null)) ? (manager.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_queryDownloadList, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().queryDownloadList(manager, keyList);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Elements are added to keyList. The Proxy class's loader resolves any
                    // Parcelable classes found among them.
                    _reply.readList(keyList, getClass().getClassLoader());
                }
                catch (android.os.RemoteException ex) {
                    return 0;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isQueued(java.lang.String url) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isQueued, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isQueued(url);
                    }
                    _reply.readException();
                    // The stub wrote 1 or 0, so a nonzero int means true.
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isDownloading(java.lang.String url) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isDownloading, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isDownloading(url);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasContent(java.lang.String url, java.lang.String folder) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeString(folder);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_hasContent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().hasContent(url, folder);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int removeContent(java.lang.String number, boolean flgdiv) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(number);
                    // flgdiv is sent as 1 or 0, matching the stub's nonzero read.
                    _data.writeInt(((flgdiv) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_removeContent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().removeContent(number, flgdiv);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * One static fallback is shared by every Proxy. It stays null until assigned, and
             * while it is null an unhandled transaction is not redirected.
             */
            public static com.talbeza.android.sh_jumpstore.IMGDownloadService defaultImpl;
        }

        /**
         * Read on each call, so setting defaultImpl affects later calls on existing proxies too.
         */
        public static com.talbeza.android.sh_jumpstore.IMGDownloadService getDefaultImpl()
        {
            return Stub.Proxy.defaultImpl;
        }

        /**
         * Both processes must use this exact string, or enforceInterface rejects every call.
         */
        private static final java.lang.String DESCRIPTOR = "com.talbeza.android.sh_jumpstore.IMGDownloadService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: queryDownloadingList +0, startDownload
         * +1, startDownloadWithData +2, queryDownloadList +3, removeContent +4, hasContent +5,
         * isQueued +6, isDownloading +7. Caller and service must agree on them, because a peer
         * built with other numbers would dispatch a call to the wrong method.
         */
        static final int TRANSACTION_startDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_queryDownloadingList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_startDownloadWithData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_queryDownloadList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_isQueued = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_isDownloading = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_hasContent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_removeContent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    /**
     * No-op implementation: every method returns 0 or false. It suits the defaultImpl fallback or
     * a base to override selectively.
     */
    public static class Default implements com.talbeza.android.sh_jumpstore.IMGDownloadService
    {
        @Override
        public int startDownload(java.lang.String toke, java.lang.String url, long expectedContentLength, java.lang.String localPath, java.lang.String contentTag, boolean flgHptPatch, com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, boolean bWifiOnly, int retryCount)
        {
            return 0;
        }

        @Override
        public int startDownloadWithData(java.lang.String toke, byte[] jSData, int iDataLength, java.lang.String localPath, java.lang.String contentTag, boolean flgHptPatch, com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, boolean bWifiOnly, int retryCount, int priority)
        {
            return 0;
        }

        @Override
        public int queryDownloadingList(com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, List<String>keyList)
        {
            return 0;
        }

        @Override
        public int queryDownloadList(com.talbeza.android.sh_jumpstore.IMGDownloadManager manager, List keyList)
        {
            return 0;
        }

        @Override
        public boolean isQueued(java.lang.String url)
        {
            return false;
        }

        @Override
        public boolean isDownloading(java.lang.String url)
        {
            return false;
        }

        @Override
        public boolean hasContent(java.lang.String url, java.lang.String folder)
        {
            return false;
        }

        @Override
        public int removeContent(java.lang.String number, boolean flgdiv)
        {
            return 0;
        }

        @Override
        public android.os.IBinder asBinder()
        {
            // There is no underlying binder, so an instance of this class cannot be sent across
            // processes.
            return null;
        }
    }
}
