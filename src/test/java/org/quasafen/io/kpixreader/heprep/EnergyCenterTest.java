/*
 * Tests EnergyCenter's weighted centre and its reset.
 */
package org.quasafen.io.kpixreader.heprep;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EnergyCenterTest {

	@Test
	public void energyWeightedCentreOfHitsSinceReset() {
		EnergyCenter center = new EnergyCenter();
		center.addHit(new double[] {1, 0, 0, 3});
		center.addHit(new double[] {3, 4, 8, 7});
		// Each point is weighted by the first component: (1*0+3*4)/4 = 3, (1*0+3*8)/4 = 6,
		// (1*3+3*7)/4 = 6, and the total is 1+3 = 4.
		assertArrayEquals(new double[] {4, 3, 6, 6}, center.getEnergyCenter(), 1e-12);
		center.reset();
		center.addHit(new double[] {2, 5, 1, 1});
		assertArrayEquals(new double[] {2, 5, 1, 1}, center.getEnergyCenter(), 1e-12);
	}
}
