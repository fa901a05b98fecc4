/*
 * Hands out increasing integer tags that survive restarts through the next_command_tag preference,
 * wrapping to zero at Integer.MAX_VALUE.
 */
package app.command;

import java.util.concurrent.atomic.AtomicInteger;

import app.db.AppPrefs;

public final class CommandTagGenerator {
    public AtomicInteger counter;

    public CommandTagGenerator() {
        int intPref = AppPrefs.getIntPref("next_command_tag", 0);
        if (intPref >= Integer.MAX_VALUE) {
            this.counter = new AtomicInteger(0);
            AppPrefs.setIntPref("next_command_tag", 0);
            return;
        }
        this.counter = new AtomicInteger(intPref);
    }

    /**
     * Returns the current value and saves the next, e.g. stored 5 yields 5 and saves 6; once the
     * counter reaches Integer.MAX_VALUE it restarts from 0.
     */
    public final synchronized int next() {
        if (this.counter.get() >= Integer.MAX_VALUE) {
            this.counter = new AtomicInteger(0);
        }
        int andIncrement = this.counter.getAndIncrement();
        AppPrefs.setIntPref("next_command_tag", this.counter.get());
        return andIncrement;
    }
}
