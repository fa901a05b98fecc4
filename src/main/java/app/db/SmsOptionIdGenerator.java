/*
 * Hands out increasing integer ids from one process-wide instance and saves the next value in
 * preferences after each allocation, so numbering continues across restarts.
 */
package app.db;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SMS Option Id Generator
 *
 * Provides incrementing id values.
 */
public final class SmsOptionIdGenerator {

    private final AtomicInteger nextId;

    private static SmsOptionIdGenerator instance;

    private SmsOptionIdGenerator() {
        int currentId = AppPrefs.getIntPref("next_sms_purchase_option_id", 0);
        nextId = new AtomicInteger(currentId);
    }

    public synchronized static SmsOptionIdGenerator getInstance() {
        if (instance == null) {
            instance = new SmsOptionIdGenerator();
        }
        return instance;
    }

    public synchronized int allocateId() {
        // Returns the current value, then stores the incremented one; for example, a stored 5
        // yields id 5 and saves 6.
        final int id = nextId.getAndIncrement();
        AppPrefs.setIntPref("next_sms_purchase_option_id", nextId.get());
        return id;
    }

}
