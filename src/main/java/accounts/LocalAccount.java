package accounts;

/**
 * An account the user manages alone.
 */
public class LocalAccount extends Account {
}
