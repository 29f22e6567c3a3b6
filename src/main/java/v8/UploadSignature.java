/*
 * Holds the signature fields that PushCredentials fills and StatusMonitor.post sends; buildKey
 * names uploads by key prefix and end second.
 */
package v8;

/**
 * The signed POST policy that lets this device store files at uploadUrl (an S3-style form upload).
 */
public class UploadSignature {
    public String accessKeyId, policy, signature, uploadUrl;

    /** Object key of a file that ends at endTime; the caller adds the file's extension. */
    public static String buildKey(long endTime, String keyPrefix) {
        return keyPrefix + endTime;
    }
}
