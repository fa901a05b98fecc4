package app.swipe;

/**
 * Combined edges are separate constants, not combinable flags.
 */
public enum DragEdge {
    None,
    Top,
    TopAndLeft,
    TopAndRight,
    Bottom,
    BottomAndLeft,
    BottomAndRight,
    Left,
    Right
}
