/*
 * Error consumer for Rx subscriptions that discards every Throwable, so a failure changes nothing.
 */
package b9;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Error half of a subscription whose failures change nothing: the error is dropped.
 */
public final class IgnoreErrorConsumer implements Consumer<Throwable> {

    public IgnoreErrorConsumer() {
    }

    @Override
    public void accept(Throwable throwable) {
        throwable.toString();
    }
}
