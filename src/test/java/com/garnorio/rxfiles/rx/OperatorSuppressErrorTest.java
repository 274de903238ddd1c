/*
 * Checks that OperatorSuppressError turns an error its predicate accepts into normal completion
 * after handing it to the callback, while any other error reaches the subscriber unchanged.
 */
package com.garnorio.rxfiles.rx;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rx.Observable;
import rx.observers.TestSubscriber;

public class OperatorSuppressErrorTest {
    @Test
    public void completesOnAcceptedErrorAndPassesOthers() {
        List<Throwable> suppressed = new ArrayList<>();
        IOException accepted = new IOException();
        OperatorSuppressError<Integer> operator =
                new OperatorSuppressError<>(e -> e instanceof IOException, suppressed::add);

        TestSubscriber<Integer> completed = new TestSubscriber<>();
        // The value emitted before the error still arrives, the accepted IOException is recorded
        // once, and the stream completes.
        Observable.just(1).concatWith(Observable.<Integer>error(accepted)).lift(operator).subscribe(completed);
        completed.assertValue(1);
        completed.assertCompleted();
        assertEquals(ImmutableList.of(accepted), suppressed);

        TestSubscriber<Integer> failed = new TestSubscriber<>();
        Observable.<Integer>error(new IllegalStateException()).lift(operator).subscribe(failed);
        failed.assertError(IllegalStateException.class);
        // Size stays 1 because the rejected IllegalStateException was not passed to the callback.
        assertEquals(1, suppressed.size());
    }
}
