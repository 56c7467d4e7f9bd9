/*
 * Tests geom.Geometry on the 32 by 32 hexagon grid: finding a channel from a point, neighbor lists
 * padded with -1 to ten entries, centroid and area in GUI units, and the text description of a
 * channel.
 */
package org.quasafen.io.kpixreader.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeometryTest {

	private final Geometry geometry = new Geometry();

	@Test
	public void hitInsideAHexagonFindsItsChannel() {
		// Channel 562: column 1, row 2, centred at (3375, 9742.5).
		assertEquals(562, geometry.getChannel(new double[] {1875, 8742.5}));
		assertEquals(-1, geometry.getChannel(new double[] {60000, 0}));
	}

	@Test
	public void cornerChannelHasTwoNeighbors() {
		// Channel 0 sits at column -16, row -16, and touches only channel 1 (the next row) and
		// channel 32 (the next column).
		assertArrayEquals(new int[] {1, 32, -1, -1, -1, -1, -1, -1, -1, -1}, geometry.getNeighbors(0));
	}

	@Test
	public void centroidAndAreaOfAChannel() {
		// Real coordinates are divided by 700 real units per GUI unit; the area is a regular
		// hexagon's with circumradius 2250/700.
		assertArrayEquals(new double[] {3375 / 700.0, 9742.5 / 700}, geometry.getCentroid(562), 1e-6);
		assertEquals(3 * Math.sqrt(3) / 2 * Math.pow(2250 / 700.0, 2), geometry.getArea(562), 1e-6);
	}

	@Test
	public void infoDescribesAChannel() {
		assertEquals("Channel #0: type=CENTER real_x=-54000 real_y=-62352 gui_x=-77.142857 gui_y=-89.074286 "
				+ "neighbors=1,32,-1,-1,-1,-1,-1,-1,-1,-1,", geometry.getInfo(0));
	}
}
