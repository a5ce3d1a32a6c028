package com.calrorel.rxandroid;

import io.reactivex.ObservableTransformer;

/**
 * One outcome of a stream: its item in data, or the error that ended it in fail.
 */
public final class Result<T> {

    public final T data;

    public final Throwable fail;

    private Result(T data, Throwable fail) {
        this.data = data;
        this.fail = fail;
    }

    /**
     * Wraps each item as a success; an error passes on as an error.
     */
    public static <T> ObservableTransformer<T, Result<T>> transform() {
        return upstream -> upstream.map(data -> new Result<>(data, null));
    }

    /**
     * Wraps each item as a success, and a stream error as a last Result whose fail is that error.
     */
    public static <T> ObservableTransformer<T, Result<T>> fromObservable() {
        return upstream -> upstream.compose(Result.<T>transform())
                .onErrorReturn(fail -> new Result<>(null, fail));
    }
}
