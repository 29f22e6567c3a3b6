package b9;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Error half of a subscription whose failures change nothing: the error is dropped.
 */
public final class IgnoreErrorConsumer implements Consumer<Throwable> {

    public IgnoreErrorConsumer() {
    }

    public IgnoreErrorConsumer(int type) {
    }

    // The screen and case that subscribed (nothing to do with either on an error).
    public IgnoreErrorConsumer(int type, Object owner) {
    }

    @Override
    public void accept(Throwable throwable) {
        throwable.toString();
    }
}
