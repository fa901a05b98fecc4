/*
 * Passed to the buy request. When run, it schedules PurchaseCompleteRunnable on the manager's
 * main-looper handler after 30 seconds, then sets the pack to PURCHASING.
 */
package app.contacts;

class PurchasingStarter implements Runnable {
    final EmoticonPackManager manager;
    final int packId;

    public PurchasingStarter(EmoticonPackManager emoticonPackManager, int i) {
        this.manager = emoticonPackManager;
        this.packId = i;
    }

    @Override
    public void run() {
        EmoticonPackManager.getHandler(this.manager).postDelayed(new PurchaseCompleteRunnable(this), 30000L);
        EmoticonPackManager.getInstance().setPackState(this.packId, PurchasableItem.PurchaseState.PURCHASING);
    }
}
