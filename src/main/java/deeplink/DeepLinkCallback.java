/*
 * Receives the outcome of deep-link parsing: a room action, a robot action or nothing.
 */
package deeplink;

public interface DeepLinkCallback {

    void onOpenRoomAction(OpenRoomAction action);

    void onOpenRobotAction(OpenRobotAction action);

    void onNothing();

}
