/*
 * Actions the install screens send to their presenter, from attaching the navigator to leaving for
 * the camera list.
 */
package install;

/** What the install steps ask of the presenter. */
public interface InstallContract {
    void attach(InstallNavigator navigator);
    void submitWifi(String ssid, String password);
    void submitCloudId(String cloudId);
    void retry();
    void done();
    void openCameras();
}
