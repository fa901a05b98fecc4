/*
 * Joins the listener and two-argument function contracts, adding a Config getter and a combine
 * method.
 */
package app.config;

import app.function.TwoArgFunction;

public interface Settings2 extends Listener, TwoArgFunction {

    Config getConfig();
    Object combine(Object profile, Object c);

    public interface Config extends Events, TwoArgFunction {}
}
