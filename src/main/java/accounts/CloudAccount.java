package accounts;

/**
 * An account looked after by an installer (the account data names one).
 */
public class CloudAccount extends Account {
}
