/*
 * Mutable holder of two untyped values; callers cast them back.
 */
package v1;

/**
 * Two values kept together.
 */
public class ValuePair {
    public Object first, second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
