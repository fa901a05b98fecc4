/*
 * Four swipe directions, plus fixed-size lists that group them as horizontal, vertical and all,
 * the last in declaration order.
 */
package app.swipe;

import java.util.Arrays;
import java.util.List;

public enum SwipeDirection {
    Left, Right, Top, Bottom;

    public final static List horizontalDirections = Arrays.asList(Left, Right);
    public final static List verticalDirections = Arrays.asList(Top, Bottom);
    public final static List allDirections = Arrays.asList(SwipeDirection.values());

}
