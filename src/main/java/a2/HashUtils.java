/*
 * Wraps the blocking HTTP call in an Observable that emits one reply body, and joins a salt to a
 * value by plain concatenation. Nothing runs until subscription, and then it runs on the
 * subscribing thread.
 */
package a2;

import io.reactivex.rxjava3.core.Observable;
import ka.HttpClient;

/**
 * Rx form of a blocking request, and the salt join used for hashed IDs.
 */
public class HashUtils {

    /** Emits the reply body once (an error when the server could not be reached); subscribe on a worker. */
    public static Observable<String> request(String method, String url, Object body, Object headers, Object contentType) {
        // The argument order differs from HttpClient.request, which takes url before method.
        return Observable.fromCallable(() -> {
            HttpClient.UploadResult result = HttpClient.request(url, method, body, headers, contentType);
            // Only code 0 counts as no reply. Any other code, error statuses included, still emits
            // the body.
            if (result.code == 0) throw new java.io.IOException("No reply from " + url);
            return result.body;
        });
    }

    public static String concat(String salt, String value) {
        // A null salt or value joins as the text "null"; salt "ab" and value "12" give "ab12".
        return salt + value;
    }
}
