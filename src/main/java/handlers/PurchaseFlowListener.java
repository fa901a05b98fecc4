package handlers;

import android.os.Handler;

import app.command.CommandRegistry;

import logging.ErrorLogger;

/**
 * Listens for the server's purchase prompts ("SBP", the name BillingManager's messages give this
 * flow) and hands each one to onPurchaseEvent on the main thread. A prompt with too few fields is
 * logged and dropped.
 */
public abstract class PurchaseFlowListener {
    private final Handler mainHandler;

    public PurchaseFlowListener(Handler mainHandler, CommandRegistry requestHandler) {
        this.mainHandler = mainHandler;
        requestHandler.addListener(this::onCommand);
    }

    private void onCommand(String command, String[] args) {
        if (!"SBP".equals(command)) {
            return;
        }
        if (args == null || args.length < 8) {
            ErrorLogger.report(new Throwable("SBP with too few arguments!"));
            return;
        }
        PurchaseEventPayload payload = PurchaseEventPayload.fromArguments(args);
        mainHandler.post(() -> onPurchaseEvent(payload));
    }

    public abstract void onPurchaseEvent(PurchaseEventPayload purchaseEvent);
}
