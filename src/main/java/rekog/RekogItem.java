/*
 * Plain data holder for one filter entry: its type, its shown label and its pick state.
 */
package rekog;

/**
 * A label ("label") or text ("text") the events can be filtered by; state 1 = picked.
 */
public class RekogItem {
    public String type;
    public String label;
    public int state;
}
