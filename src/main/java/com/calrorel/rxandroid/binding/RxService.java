package com.calrorel.rxandroid.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

public final class RxService {

    /**
     * Binds when subscribed and emits an event on each connection and disconnection. Ends in an
     * error when Android refuses the bind, and unbinds when disposed.
     */
    public static Observable<BindEvent> bind(Context context, Intent intent, int flags) {
        return Observable.create(emitter -> {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    emitter.onNext(new BindEvent(true, binder));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    emitter.onNext(new BindEvent(false, null));
                }
            };
            // Android asks for an unbind even when the bind was refused.
            emitter.setCancellable(() -> context.unbindService(connection));
            if (!context.bindService(intent, connection, flags)) {
                emitter.onError(new IllegalStateException("Cannot bind to " + intent.getComponent()));
            }
        });
    }

    public static final class BindEvent {

        private final boolean connected;

        public final IBinder binder;

        private BindEvent(boolean connected, IBinder binder) {
            this.connected = connected;
            this.binder = binder;
        }

        /**
         * Keeps the connected events; their binder may still be null.
         */
        public static ObservableTransformer<BindEvent, BindEvent> connected() {
            return events -> events.filter(event -> event.connected);
        }
    }
}
