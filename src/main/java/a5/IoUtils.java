/*
 * Closes any Closeable, does nothing for null, and discards an IOException thrown by close.
 */
package a5;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.toString();
        }
    }
}
