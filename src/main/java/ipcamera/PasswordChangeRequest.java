/*
 * Value that pairs a changer with the password to set; perform reads only newPassword from it.
 */
package ipcamera;

/**
 * The new password to set on the camera of a {@link CameraPasswordChanger}.
 */
public class PasswordChangeRequest
{
    public final CameraPasswordChanger changer;
    public final String newPassword;

    public PasswordChangeRequest(CameraPasswordChanger changer, String newPassword)
    {
        this.changer = changer;
        this.newPassword = newPassword;
    }
}
