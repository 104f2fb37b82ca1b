/*
 * Runs one classic Bluetooth RFCOMM connection as a singleton. connect() creates the socket and
 * its streams, then an RxJava Observable connects and reads on an io thread, and the observer
 * passes events to the CommunicateListener on the main thread. Received data arrives in chunks of
 * at most 1000 bytes. A failed connect or a failed read completes the stream, which closes the
 * socket, clears isConnect and reports onDisConnect. sendData writes straight to the output stream
 * on the caller's thread, and close() disposes the subscription before it closes the socket.
 */
package com.altanex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BluetoothClient {
    private final String TAG = "BluetoothComm";
    private BluetoothSocket bluetoothSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private CommunicateListener listener;
    /**
     * Set at the start of connect() and cleared only when the stream ends or fails or when close()
     * runs, so it means a connection is open or pending.
     */
    private AtomicBoolean isConnect = new AtomicBoolean(false);

    private BluetoothClient() {
    }

    private static class SingleInstance {
        static final BluetoothClient bluetoothClient = new BluetoothClient();
    }

    protected static BluetoothClient getInstance() {
        return SingleInstance.bluetoothClient;
    }

    /**
     * Assigned in onSubscribe before the io-thread body runs; the emitter is used only while this
     * is non-null and not disposed, which is how close() silences the reader.
     */
    private Disposable disposable;

    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice bluetoothDevice, String uuid, CommunicateListener listener) {
        // The listener is replaced even when the call returns early, so an open connection can be
        // handed a new receiver.
        this.listener = listener;
        if (isConnect.get())
            return;
        // Marked connected before the socket connects, so repeated calls during the attempt return
        // above.
        isConnect.set(true);
        try {
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            mmInStream = bluetoothSocket.getInputStream();
            mmOutStream = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Observable.create(new ObservableOnSubscribe<ConnectEvent>() {

            @Override
            public void subscribe(@NonNull ObservableEmitter<ConnectEvent> emitter) {
                if (bluetoothSocket != null) {
                    try {
                        // Blocks until the RFCOMM connection is made or throws IOException.
                        bluetoothSocket.connect();
                        ConnectEvent connectEvent = new ConnectEvent(0, null);
                        if (disposable != null && !disposable.isDisposed()) {
                            emitter.onNext(connectEvent);
                        }
                        if (mmInStream != null) {
                            int bytes;
                            byte[] buffer;
                            while (true) {
                                // A fresh buffer for each read; the copy below trims it, so a read
                                // of 12 bytes delivers a 12-byte array.
                                buffer = new byte[1000];
                                bytes = mmInStream.read(buffer);
                                if (bytes > 0) {
                                    byte[] useBytes = new byte[bytes];
                                    System.arraycopy(buffer, 0, useBytes, 0, bytes);
                                    if (disposable != null && !disposable.isDisposed()) {
                                        emitter.onNext(new ConnectEvent(1, useBytes));
                                    } else {
                                        // Once disposed, the loop exits after the next successful
                                        // read without signalling completion.
                                        break;
                                    }
                                }
                            }
                        } else
                            if (disposable != null && !disposable.isDisposed()) {
                            emitter.onComplete();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "connect-subscribe:", e);
                        if (disposable != null && !disposable.isDisposed()) {
                            emitter.onComplete();
                        }
                    }
                } else {
                    if (disposable != null && !disposable.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ConnectEvent>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(ConnectEvent connectEvent) {
                        if (listener != null) {
                            if (connectEvent.type == 0) {
                                // Type 0 hands the listener the connected socket, and type 1 hands
                                // it the received bytes.
                                listener.onConnect(bluetoothSocket);
                            } else if (connectEvent.type == 1) {
                                listener.onReceiveData(connectEvent.data);
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(TAG, "connect-onSubscribe-onError:" + Thread.currentThread().getName(), e);
                        if (bluetoothSocket != null)
                            try {
                                bluetoothSocket.close();
                                mmOutStream = null;
                                mmInStream = null;
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        isConnect.set(false);

                        if (listener != null)
                            listener.onDisConnect(bluetoothSocket);
                    }

                    @Override
                    public void onComplete() {
                        // Clearing the streams makes later sendData calls return false, and
                        // onDisConnect still receives the closed socket.
                        if (bluetoothSocket != null)
                            try {
                                bluetoothSocket.close();
                                mmOutStream = null;
                                mmInStream = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        isConnect.set(false);
                        if (listener != null)
                            listener.onDisConnect(bluetoothSocket);
                    }
                });
    }


    /**
     * Writes on the caller's thread and may block; returns false when not marked connected, when
     * the stream is gone or when the write throws.
     */
    public boolean sendData(byte[] data) {
        if (!isConnect.get() || mmOutStream == null)
            return false;
        try {
            mmOutStream.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Disposing first means the observer's onComplete is not delivered, so onDisConnect comes from
     * here instead; closing the socket makes the blocked read throw, which ends the reader thread.
     */
    public void close() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
        disposable = null;
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
                mmOutStream = null;
                mmInStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isConnect.set(false);
        if (listener != null)
            listener.onDisConnect(bluetoothSocket);
    }

    public boolean isConnect() {
        return isConnect.get();
    }

    /**
     * type 0 marks a connected socket with null data, and type 1 carries received bytes.
     */
    private static class ConnectEvent {
        public int type;

        public byte[] data;

        public ConnectEvent(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
