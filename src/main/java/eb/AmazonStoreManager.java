/*
 * Holds the Amazon user data once it is known, with the handler to run when it arrives; the
 * purchase observer sets userData and then runs that handler.
 */
package eb;

import k9.AmazonUserDataHandler;
import v1.ValuePair;

/** The Amazon store on the plan screen: the user's id and marketplace once the store gave them. */
public class AmazonStoreManager {
    /** first: the Amazon user id, second: the marketplace code (e.g. "GB"). */
    public ValuePair userData;
    public final AmazonUserDataHandler userDataHandler;

    public AmazonStoreManager(AmazonUserDataHandler userDataHandler) {
        this.userDataHandler = userDataHandler;
    }
}
