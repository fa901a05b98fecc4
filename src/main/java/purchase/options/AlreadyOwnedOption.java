package purchase.options;

/**
 * Marks an option that can be owned only once (a subscription): when Play answers "item already
 * owned" for it, the store shows the already-owned screen instead of the pending one.
 */
public interface AlreadyOwnedOption extends PurchaseOption {
}
