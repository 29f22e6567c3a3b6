package g7;

/** Type of ActivityMyPlan.accountState (declared, never used there). */
public class AccountState {
}
