package com.calrorel.rxandroid.binding;

import android.os.Handler;
import android.os.Message;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * A Handler on the creating thread's Looper that emits each Message it handles.
 */
public class RxHandler extends Handler {

    private final PublishSubject<Message> messages = PublishSubject.create();

    public Observable<Message> observe() {
        return messages;
    }

    @Override
    public void handleMessage(Message msg) {
        messages.onNext(msg);
    }
}
