/*
 * Runnable that turns the recording display off by calling the controller's hide.
 */
package v8;

public class HideRecordingTask implements Runnable {

    public final RecordButtonController controller;

    public HideRecordingTask(RecordButtonController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.hide();
    }
}
