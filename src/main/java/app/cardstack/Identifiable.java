/*
 * Cards expose getId, the key CardItemCallback uses to match items.
 */
package app.cardstack;

public interface Identifiable {

    String getId();

}
