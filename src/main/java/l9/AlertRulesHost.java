/*
 * Rule fragments call returnToCoverFlow() on their activity through this interface.
 */
package l9;

/**
 * The screen that holds the alert-rule fragments.
 */
public interface AlertRulesHost {
    void returnToCoverFlow();
}
