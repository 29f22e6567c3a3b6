/*
 * A process-wide holder of the current account. It creates a LocalAccount the first time one is
 * asked for if none has been set.
 */
package common;

import accounts.Account;
import accounts.LocalAccount;

/**
 * Holds the account in use.
 */
public class AccountHolder {

    static Account account;

    public static Account get() {
        if (account == null) account = new LocalAccount();
        return account;
    }

    /**
     * Passing null makes the next get() build a fresh LocalAccount.
     */
    public static void set(Account current) {
        account = current;
    }
}
