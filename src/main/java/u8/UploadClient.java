package u8;

/** Type of ActivityCamera.uploadClient (never assigned; the status monitor uploads). */
public class UploadClient {
}
