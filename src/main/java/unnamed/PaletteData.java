package unnamed;

/**
 * Colour steps for Painter, as triples of colour, dx and dy; a negative colour only insets.
 */
public final class PaletteData {
    /** Panel ground: a dark rim, then the blue body. */
    public static int[] backdropSteps = { 0x2E4A7A, 1, 1, 0x4E6AA0, 1, 1, 0x5A78B0, 0, 0 };
    public static int[] verticalEdges = { 0x1A2D4D, 0, 0, 0xB8C8E8, 1, 0, 0x7A8CB0, 1, 0 };
    public static int[] horizontalEdges = { 0x1A2D4D, 0, 0, 0xB8C8E8, 0, 1, 0x7A8CB0, 0, 1 };
    public static int[] borderColors = { 0x4D4D5D, 1, 0, 0xCEE9F2, 1, 0 };
}
