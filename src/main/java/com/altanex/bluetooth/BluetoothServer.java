/*
 * Accepts RFCOMM client connections on a server socket given through setBluetoothServerSocket,
 * keeps the connected sockets in a shared list, and reports connect, data, disconnect and stop
 * events to one ServiceCommunicateListener on the main thread. startServer runs a blocking accept
 * loop on an RxJava IO thread. Each accepted socket is added to the list under the write lock,
 * submitted to a cached thread pool as a ReadClientDataRunnable, and then announced on the main
 * thread. ClientEvent objects arriving over EventBus deliver received bytes or remove a
 * disconnected socket. The loop dereferences the server socket, so it must be set before
 * startServer.
 */
package com.altanex.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class BluetoothServer {
    private final String TAG = "BluetoothComm";
    private BluetoothServerSocket bluetoothServerSocket;
    /**
     * Connected client sockets; every change to the list takes the write lock of
     * reentrantReadWriteLock.
     */
    private List<BluetoothSocket> clientSocketList;
    private ReentrantReadWriteLock reentrantReadWriteLock;
    private ExecutorService pool;
    private ServiceCommunicateListener listener;
    /**
     * True while an accept loop is active; startServer checks it to avoid a second loop, and
     * onComplete and stop reset it.
     */
    private AtomicBoolean startServer;
    /**
     * Subscription of the accept loop; the loop checks it after each accept and stops emitting
     * once it is null or disposed.
     */
    private Disposable disposable;

    private BluetoothServer() {
        clientSocketList = new ArrayList<>();
        reentrantReadWriteLock = new ReentrantReadWriteLock();
        pool = Executors.newCachedThreadPool();
        startServer = new AtomicBoolean(false);
    }

    /**
     * Holder class: the JVM creates the singleton on the first getInstance call, with no explicit
     * locking.
     */
    private static class SingleInstance {
        static final BluetoothServer bluetoothServer = new BluetoothServer();
    }

    protected static BluetoothServer getInstance() {
        return SingleInstance.bluetoothServer;
    }

    protected void setBluetoothServerSocket(BluetoothServerSocket bluetoothServerSocket) {
        this.bluetoothServerSocket = bluetoothServerSocket;
    }

    /**
     * Runs on the main thread for each posted ClientEvent. Type 0 forwards the bytes. Type 1
     * removes the socket under the write lock and then reports the disconnect. Other types are
     * ignored, and with no listener set nothing happens, not even the removal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ClientEvent event) {
        if (listener != null) {
            if (event.type == 0) {
                listener.onReceiveData(event.clientSocket, event.data);
            } else if (event.type == 1) {
                reentrantReadWriteLock.writeLock().lock();
                try {
                    clientSocketList.remove(event.clientSocket);
                } finally {
                    reentrantReadWriteLock.writeLock().unlock();
                }
                listener.onClientDisConnect(event.clientSocket);
            }
        }
    }

    /**
     * start Server, listening for other devices connecting to your server
     *
     * @param listener callback
     */
    public void startServer(ServiceCommunicateListener listener) {
        startServer(listener, true);
    }

    /**
     * start Server, listening for other devices connecting to your server
     *
     * @param listener    callback
     * @param serverClose Whether to close the server after the first client connects, the default is true
     */
    public void startServer(ServiceCommunicateListener listener, boolean serverClose) {
        // The listener is replaced even when the server is already running, so a second call swaps
        // callbacks without starting another loop.
        this.listener = listener;

        if (startServer.get()) {
            return;
        }
        startServer.set(true);
        // Skipped when already registered, because EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Observable.create((ObservableOnSubscribe<BluetoothSocket>) emitter -> {
            Log.d(TAG, "startServer-subscribe:" + Thread.currentThread().getName());
            BluetoothSocket clientSocket;
            while (true) {
                try {
                    // Blocks until a client connects or the server socket is closed from another
                    // thread.
                    clientSocket = bluetoothServerSocket.accept();

                    if (clientSocket == null) {
                        continue;
                    }
                    // stop accepting once the subscription has been disposed
                    if (disposable == null || disposable.isDisposed()) {
                        return;
                    }
                    Log.d(TAG, "emitter.onNext");
                    emitter.onNext(clientSocket);
                    // With serverClose true, the default, accepting stops after the first client.
                    // onComplete then closes the server socket and reports onServerStop, while
                    // that client stays in the list with its submitted task.
                    if (serverClose) {
                        if (disposable != null && !disposable.isDisposed()) {
                            emitter.onComplete();
                        }
                        break;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "startServer-subscribe IOException:", e);
                    // closing the server socket in stop() makes accept() throw IOException
                    if (disposable != null && !disposable.isDisposed()) {
                        emitter.onError(e);
                    }
                    break;
                }
            }
        }).doOnNext(clientSocket -> {
            // Runs on the IO thread before observeOn hands the socket to the main thread; the
            // socket is listed before its task is submitted, so stop can close it either way.
            reentrantReadWriteLock.writeLock().lock();
            try {
                clientSocketList.add(clientSocket);
            } finally {
                reentrantReadWriteLock.writeLock().unlock();
            }
            // stop sets pool to null, so a restarted server builds a fresh pool here.
            if (pool == null) {
                pool = Executors.newCachedThreadPool();
            }
            pool.submit(new ReadClientDataRunnable(clientSocket));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BluetoothSocket>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Called synchronously inside subscribe(), before the accept loop is
                        // scheduled, so the loop's disposed check works from the first accept.
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull BluetoothSocket bluetoothSocket) {
                        if (BluetoothServer.this.listener != null) {
                            BluetoothServer.this.listener.onClientConnect(bluetoothSocket);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e(TAG, "startServer subscribe-onError:", e);
                        // stop closes every client and the server socket and reports onServerStop.
                        BluetoothServer.this.stop();
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "subscribe-onComplete:" + Thread.currentThread().getName());
                        // Only the server socket is closed here; client sockets, the pool and the
                        // EventBus registration stay active for connected clients.
                        if (bluetoothServerSocket != null) {
                            try {
                                bluetoothServerSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        startServer.set(false);
                        if (BluetoothServer.this.listener != null) {
                            BluetoothServer.this.listener.onServerStop();
                        }
                    }
                });
    }

    /**
     * stop the Service
     */
    public void stop() {
        //not listener other event
        EventBus.getDefault().unregister(this);

        // Disposing before closing the server socket matters. The IOException that accept then
        // throws finds the subscription disposed and emits no onError, which would call stop
        // again.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (pool != null) {
            // shutdownNow interrupts running client tasks; nulling pool lets startServer create a
            // new one.
            pool.shutdownNow();
        }
        pool = null;

        reentrantReadWriteLock.writeLock().lock();
        try {
            // Each client is closed and reported disconnected while the write lock is held, so an
            // accept cannot add a socket during the loop.
            for (BluetoothSocket socket : clientSocketList) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onClientDisConnect(socket);
                }
            }
            clientSocketList.clear();
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }

        if (bluetoothServerSocket != null) {
            try {
                bluetoothServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reset last, so startServer can run again once deviceAsServer supplies a new server
        // socket.
        startServer.set(false);
        if (listener != null) {
            listener.onServerStop();
        }
    }

    /**
     * Writes on the caller's thread. Returns false for a null or unconnected socket or when the
     * write throws IOException. True only means the bytes reached the socket's output stream.
     */
    public boolean sendDataToClient(BluetoothSocket clientSocket, byte[] sendData) {
        if (clientSocket == null || !clientSocket.isConnected()) {
            return false;
        }
        try {
            clientSocket.getOutputStream().write(sendData);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
