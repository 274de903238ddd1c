package com.garnorio.rxfiles.rx;

import static com.google.common.base.Preconditions.checkNotNull;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Turns an error the filter accepts into completion, after passing it to onSuppressed. Other
 * errors pass through unchanged.
 */
public class OperatorSuppressError<T> implements Observable.Operator<T, T> {
    private final Func1<Throwable, Boolean> filter;
    private final Action1<? super Throwable> onSuppressed;

    public OperatorSuppressError(Func1<Throwable, Boolean> filter, Action1<? super Throwable> onSuppressed) {
        this.filter = checkNotNull(filter);
        this.onSuppressed = checkNotNull(onSuppressed);
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {
        // Shares the child's subscription and producer, so unsubscription and backpressure pass
        // straight through.
        return new Subscriber<T>(child) {
            @Override
            public void onNext(T t) {
                child.onNext(t);
            }

            @Override
            public void onError(Throwable e) {
                if (filter.call(e)) {
                    onSuppressed.call(e);
                    child.onCompleted();
                } else {
                    child.onError(e);
                }
            }

            @Override
            public void onCompleted() {
                child.onCompleted();
            }
        };
    }
}
