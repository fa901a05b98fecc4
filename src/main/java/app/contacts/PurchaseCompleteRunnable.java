/*
 * When run, marks the starter's pack as PURCHASE_SUCCESSFUL; PurchasingStarter posts it with a
 * 30-second delay.
 */
package app.contacts;

class PurchaseCompleteRunnable implements Runnable {
    final PurchasingStarter starter;

    public PurchaseCompleteRunnable(PurchasingStarter purchasingStarter) {
        this.starter = purchasingStarter;
    }

    @Override
    public void run() {
        this.starter.manager.setPackState(this.starter.packId, PurchasableItem.PurchaseState.PURCHASE_SUCCESSFUL);
    }
}
