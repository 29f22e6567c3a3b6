/*
 * Declares the callback interface that background requests report their outcome through.
 */
package v8;

/** Callbacks of background requests. */
public final class Callbacks {
    /** error: true when the request or its answer failed. */
    public interface ResultListener {
        void onResult(Boolean error);
    }
}
