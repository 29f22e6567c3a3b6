package eb;

/** What asked the plan screen for a restore; startRestore takes it as a marker only. */
public class RestoreRequest {
}
