/*
 * Accumulates an energy-weighted mean position from hits given as {energy, x, y, z}, which
 * getEnergyCenter reports and reset clears.
 */
package org.quasafen.io.kpixreader.heprep;


public class EnergyCenter {
	private double[] distributionArray;
    private double totalEnergy;
    private double weightedX;
	private double weightedY;
	private double weightedZ;
	
	public EnergyCenter(){
		this.distributionArray = new double[4];
		this.totalEnergy = 0;
		this.weightedX = 0;
		this.weightedY = 0;
		this.weightedZ = 0;
	}
	
	/**
	 * Has a return type, so it is an ordinary method rather than a constructor, and it accumulates
	 * exactly like addHit.
	 */
	public void EnergyCenter(double[] hit) throws IndexOutOfBoundsException{
		totalEnergy += hit[0];
        weightedX += hit[0] * hit[1];
        weightedY += hit[0] * hit[2];
        weightedZ += hit[0] * hit[3];
	}
	
	/**
	 * Fills and returns the same array on every call. Example: hits {2,1,0,0} and {2,3,0,0} give
	 * {4, 2, 0, 0}. With total energy 0 the quotients are NaN.
	 */
	public double[] getEnergyCenter(){
		distributionArray[0] = totalEnergy;
		distributionArray[1] = weightedX / totalEnergy;
		distributionArray[2] = weightedY / totalEnergy;
		distributionArray[3] = weightedZ / totalEnergy;

		return distributionArray;
	}
	
	public void addHit(double[] hit) throws IndexOutOfBoundsException{
		totalEnergy += hit[0];
		weightedX += hit[0] * hit[1];
		weightedY += hit[0] * hit[2];
		weightedZ += hit[0] * hit[3];
	}
	
	public void reset(){
		totalEnergy = 0;
		weightedX = 0;
		weightedY = 0;
		weightedZ = 0;
	}
	
}
