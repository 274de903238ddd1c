package com.garnorio.rxfiles.rx;

import rx.Observable;

public final class RxUtils {
    private static final Observable.Transformer<Object, Object> NOOP = new Observable.Transformer<Object, Object>() {
        @Override
        public Observable<Object> call(Observable<Object> observable) {
            return observable;
        }
    };

    /** Never constructed */
    private RxUtils() {
    }

    /**
     * A transformer that returns its observable unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> Observable.Transformer<T, T> noop() {
        return (Observable.Transformer<T, T>) (Observable.Transformer<?, ?>) NOOP;
    }
}
