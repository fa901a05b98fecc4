package handlers;

import android.os.Handler;

import app.db.StarLevel;
import app.icons.BillingIcon;
import app.icons.DrawableRef;
import app.icons.IconSource;
import app.resources.AttrIds;

import logging.ErrorLogger;

import app.command.CommandRegistry;

import purchase.ProductUpdate;

/**
 * Listens for the server's news about a granted purchase ("PPI", after the post-purchase
 * information dialog it opens) and hands each one to onProductUpdate on the main thread.
 */
public abstract class ProductRequestHandler {
    private final Handler mainHandler;

    public ProductRequestHandler(Handler mainHandler, CommandRegistry requestHandler) {
        this.mainHandler = mainHandler;
        requestHandler.addListener(this::onCommand);
    }

    private void onCommand(String command, String[] args) {
        if (!"PPI".equals(command)) {
            return;
        }
        if (args == null || args.length < 6) {
            ErrorLogger.report(new Throwable("PPI with too few arguments!"));
            return;
        }
        ProductUpdate update = new ProductUpdate(args[0], args[1], iconFor(args[5]), args[2], args[3], args[4]);
        mainHandler.post(() -> onProductUpdate(update));
    }

    /**
     * "PPI title introduction body shareSubject shareText starLevel": a bought star level shows its
     * large star, anything else (starLevel -1) the credits icon.
     */
    static IconSource iconFor(String starLevel) {
        int value = StarLevel.Companion.parse(starLevel).getValue();
        return value < 0 ? new BillingIcon(AttrIds.goCreditsIcon)
                : new DrawableRef(StarLevel.Companion.getLargeStringResource(value));
    }

    public abstract void onProductUpdate(ProductUpdate update);
}
