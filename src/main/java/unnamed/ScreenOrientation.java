/*
 * Selects how PointTransformer maps points between source and view coordinates.
 */
package unnamed;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
