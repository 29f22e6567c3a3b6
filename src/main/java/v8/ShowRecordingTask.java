/*
 * Runnable that turns the recording display on by calling the controller's show.
 */
package v8;

public class ShowRecordingTask implements Runnable {

    public final RecordButtonController controller;

    public ShowRecordingTask(RecordButtonController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.show();
    }
}
