import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes stand-in sensor geometry tables, in the formats geom.Geometry reads, into the folder named
 * by the first argument: a regular grid of 1024 hexagons, 32 columns by 32 rows. The real sensor's
 * tables are not to be had. Run by the build with the JDK's single-file launcher.
 */
public class GeometryTables {

    /** Real units per GUI unit. */
    private static final double GUI = 700;
    /**
     * Hexagon circumradius in real units. Vertices are drawn at 0, 60, … 300 degrees, so each
     * hexagon has flat top and bottom edges.
     */
    private static final double RADIUS = 2250;
    /**
     * 1.5 × RADIUS is the column pitch at which flat-topped hexagons of this radius touch.
     */
    private static final double COLUMN = 3375;
    /**
     * √3 × RADIUS is 3897.1, rounded here. Cells in one column touch at this pitch.
     */
    private static final double ROW = 3897;

    public static void main(String[] args) throws IOException {
        double[][] centers = new double[1024][2];
        for (int c = -16; c < 16; c++) {
            for (int r = -16; r < 16; r++) {
                // Channels are numbered column by column: c = -16, r = -16 gives 0, r = -15 gives
                // 1, and c = 15, r = 15 gives 1023.
                int channel = (c + 16) * 32 + (r + 16);
                centers[channel][0] = COLUMN * c;
                // Odd columns are shifted half a row so the columns interlock. Negative odd c
                // counts too, since c & 1 is 1 for it.
                centers[channel][1] = ROW * r + ((c & 1) != 0 ? ROW / 2 : 0);
            }
        }
        new File(args[0]).mkdirs();
        // Regular hexagon area 3√3/2 · R² in GUI units. R = 2250 / 700 ≈ 3.214 gives ≈ 26.84 for
        // every cell.
        double area = 3 * Math.sqrt(3) / 2 * Math.pow(RADIUS / GUI, 2);
        try (PrintWriter geom = new PrintWriter(new File(args[0], "geom+centers2.txt"));
             PrintWriter neighbors = new PrintWriter(new File(args[0], "neighbors.txt"));
             PrintWriter centroids = new PrintWriter(new File(args[0], "centroids_area.txt"))) {
            for (int i = 0; i < 1024; i++) {
                double x = centers[i][0] / GUI;
                double y = centers[i][1] / GUI;
                // Type code 0: a full hexagon (CENTER).
                geom.printf("%d\t%.6f\t%.6f\t0%n", i, x, y);
                for (int k = 0; k < 6; k++) {
                    double angle = Math.toRadians(60 * k);
                    geom.printf("%d\t%.6f\t%.6f%n", i, x + RADIUS / GUI * Math.cos(angle), y + RADIUS / GUI * Math.sin(angle));
                }
                StringBuilder line = new StringBuilder();
                for (int j = 0; j < 1024; j++) {
                    double d = Math.hypot(centers[i][0] - centers[j][0], centers[i][1] - centers[j][1]);
                    // Same-column neighbours are exactly ROW away, and next-column ones √(3375² +
                    // 1948.5²) ≈ 3897.08, so a tolerance of 1 covers the rounding.
                    if (Math.abs(d - ROW) < 1) {
                        line.append(line.length() == 0 ? "" : " ").append(j);
                    }
                }
                neighbors.println(line);
                centroids.printf("%.6f\t%.6f\t%.6f%n", x, y, area);
            }
        }
    }
}
