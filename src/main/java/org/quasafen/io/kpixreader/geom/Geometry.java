/*
 * Loads a 1024-channel tile map from classpath resources and answers lookups on it. The
 * constructor reads each channel's center, tile type and vertices, while the centroid/area table
 * and the neighbor table are read lazily on first use and cached behind public flags. Centers are
 * kept in GUI units and scaled by 700 into real units, which getChannel uses to find the tile
 * holding a hit by testing it against hexagon-shaped bounds around each nearby center. getInfo
 * joins type, both center forms and neighbors into one text line.
 */
package org.quasafen.io.kpixreader.geom;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.quasafen.io.kpixreader.heprep.KpixHepRepConverter;

public class Geometry {
	//Centers of pixels in GUI coordinates
	private double[][] centers = new double[1024][2];

	/**
	 * Each path names a classpath resource looked up through KpixHepRepConverter's class, not a
	 * file-system path; the leading slash makes it absolute within the classpath.
	 */
	private static final String DEFAULT_PATH = "/geom+centers2.txt";
	private static final String DEFAULT_NEIGHBORS_PATH = "/neighbors.txt";
	private static final String DEFAULT_CENTROID_AREA_PATH = "/centroids_area.txt";

	//geometry[channel number][pixel number][ordered pair vertex number]
	private double[][][] geometryArray;
	//Channel neighbors
	private int[][] neighborArray;
	/**
	 * Setting either flag back to false makes the next matching getter reread its resource.
	 */
	public boolean neighborsInitialized = false;
	public boolean centroidsInitialized = false;
	/**
	 * Rows are [x, y, area] per channel; this all-zero array is replaced wholesale by the first
	 * lazy load.
	 */
	public double[][] centroidArray = new double[1024][3];
	
	public static enum tileType {
		CENTER, TOP_CORNER, UL_EDGE, UR_EDGE, UL_CORNER, UR_CORNER, LL_CORNER, LR_CORNER, LL_EDGE, LR_EDGE, BOTTOM_CORNER, SPLIT_LEFT, SPLIT_RIGHT
	};

	/**
	 * Maps the numeric type code in column 3 of the geometry resource to a tile type; the order
	 * differs from the enum's declaration, so codes are not ordinals, e.g. code 2 gives UL_CORNER
	 * although UL_CORNER.ordinal() is 4.
	 */
	public static tileType[] typeIndex = {tileType.CENTER, tileType.TOP_CORNER, tileType.UL_CORNER, tileType.UR_CORNER, tileType.UL_EDGE, tileType.UR_EDGE, tileType.LL_CORNER, tileType.LR_CORNER, tileType.LL_EDGE, tileType.LR_EDGE, tileType.BOTTOM_CORNER, tileType.SPLIT_LEFT, tileType.SPLIT_RIGHT};
	/**
	 * Indexed by channel; entries stay null for channels absent from the geometry resource, and a
	 * null type matches no branch in getChannel.
	 */
	private tileType[] typeList = new tileType[1024];
	
	public double[] getCentroid(int channel) {
		if (!centroidsInitialized)
			centroidArray = initializeCentroids();
		
		// A fresh copy holding x and y only, so callers cannot alter the cache through it; the
		// area in column 2 comes from getArea.
		double[] centroid = new double[2];
		centroid[0] = centroidArray[channel][0];
		centroid[1] = centroidArray[channel][1];
		return centroid;
	}
	
	public double getArea(int channel) {
		if (!centroidsInitialized)
			centroidArray = initializeCentroids();
		return centroidArray[channel][2];
	}
	
	public double[][] getCentroids() {
		if (!centroidsInitialized)
			centroidArray = initializeCentroids();
		// Unlike getCentroid this hands out the cached array itself, so writes by a caller change
		// what later calls return.
		return centroidArray;
	}
	
	private double[][] initializeCentroids() {
		return initializeCentroids(DEFAULT_CENTROID_AREA_PATH);
	}
	
	private double[][] initializeCentroids(String path) {
		double[][] out = new double[1024][3];
		try{
			// Expects at least 1024 lines of three tab-separated numbers read as x, y and area;
			// extra columns and later lines are ignored, and each line read is echoed to standard
			// output.
			BufferedReader reader = new BufferedReader(new InputStreamReader(KpixHepRepConverter.class.getResourceAsStream(path)));
			String line;
			for (int i = 0; i < 1024; i++) {
				line=reader.readLine();
				System.out.println(line);
				String[] tiles = line.split("\t");
				for(int j=0; j<3;j++)
					out[i][j]= Double.valueOf(tiles[j]);
			}
			reader.close();
		}
		catch(FileNotFoundException e) {
			System.out.printf("Could not read file '%s', file not found.\n", path);
			e.printStackTrace();
		}
		catch(IOException e) {
			System.out.printf("Could not read file '%s', IOException encountered.\n", path);
			e.printStackTrace();
		}
		// Set whether or not the read succeeded, so rows after a failure stay zero and the read is
		// not retried.
		centroidsInitialized = true;
		return out;
	}

	/**
	 * Finds the channel whose tile contains the given hit position.
	 * 
	 * @param hit	Hit position in real coordinates
	 * @return		Index of the channel hit, or -1 if no tile contains the hit
	 */
	public int getChannel(double[] hit) {
		// Stays -1 unless some tile accepts the hit; once one does, later iterations skip their
		// bodies, so the lowest matching index wins.
		int hitChannel = -1;
		getTypeList();

		// Real centers are GUI centers times 700, rounded to ints, so every bound below is in
		// those real units.
		int[][] centers = getRealCenters();
		double[] quadrant = new double[2];
		// Signum gives -1, 0 or 1 per axis and is used to skip tiles whose center lies across an
		// axis from the hit.
		quadrant[0]=Math.signum(hit[0]);
		quadrant[1]=Math.signum(hit[1]);

		// The Y vectors are the y axis turned by +60 and -60 degrees and the X vectors the x axis
		// turned likewise; dotting the hit's offset with them measures it across the slanted edge
		// pairs of a hexagon.
		double[] r60PlusY = new double[2];
		double[] r60MinusY = new double[2];
		double[] r60PlusX = new double[2];
		double[] r60MinusX = new double[2];

		r60PlusY[0]=-Math.pow(3,0.5)*0.5;
		r60PlusY[1]=0.5;
		r60MinusY[0]=Math.pow(3,0.5)*0.5;
		r60MinusY[1]=0.5;
		r60PlusX[0]=0.5;
		r60PlusX[1]=Math.pow(3,0.5)*0.5;
		r60MinusX[0]=0.5;
		r60MinusX[1]=-Math.pow(3,0.5)*0.5;

		for (int j =0;j<1024;j++) {
			if (hitChannel == -1) {
				int[] intTempPix = centers[j];

				double[] tempPix = new double[2];
				tempPix[0] = intTempPix[0];
				tempPix[1] = intTempPix[1];
				tileType tempType = getType(j);
				
				// Split tiles are half hexagons: their center is moved by 974.25, half of 1948.5,
				// to the full hexagon's center, and the test below keeps only the half on one side
				// of the offset's y = 0.
				if (tempType == tileType.SPLIT_RIGHT)
					tempPix[1] -= 974.25;
				if (tempType == tileType.SPLIT_LEFT)
					tempPix[1] += 974.25;
				
				double[] pixelQuadrant = new double[2];
				pixelQuadrant[0] = Math.signum(tempPix[0]);
				pixelQuadrant[1] = Math.signum(tempPix[1]);

				// A product of -1 means opposite signs on that axis; a zero signum on either side
				// never excludes, so tiles on an axis are tested from both sides.
				if ((Double.compare(quadrant[0]*pixelQuadrant[0],-1) != 0) && (Double.compare(quadrant[1]*pixelQuadrant[1],-1) != 0)) {

					double distance = Math.pow((Math.pow((tempPix[0] - hit[0]),2) + Math.pow((tempPix[1] - hit[1]), 2)),0.5);
					// 2250 is the hexagon's corner distance, since 1948.5 divided by cos 30
					// degrees is about 2250, so no farther point can pass the bounds.
					if (distance > 2250) //ignore pixels too far away to save computing time
						continue;
					
					double[] transHit = new double[2];
					transHit[0] = hit[0] - tempPix[0];
					transHit[1] = hit[1] - tempPix[1];

					// Example: an offset of (1000, 0) gives P60Y = -866 and M60Y = 866, both
					// within 1948.5 with y = 0, so a CENTER tile accepts it; at (2200, 0) they are
					// -1905 and 1905 and it still fits.
					double transHitP60Y = r60PlusY[0] * transHit[0] + r60PlusY[1] * transHit[1];
					double transHitM60Y = r60MinusY[0] * transHit[0] + r60MinusY[1] * transHit[1];

					double transHitP60X = r60PlusX[0] * transHit[0] + r60PlusX[1] * transHit[1];
					double transHitM60X = r60MinusX[0] * transHit[0] + r60MinusX[1] * transHit[1];

					// A full hexagon is |y|, |P60Y| and |M60Y| each at most 1948.5; each boundary
					// type below keeps a subset of these, some with a 0 bound or an extra cut at
					// 1125 (half of 2250) on x or a turned x.
					if (tempType == tileType.CENTER) {
						if ((transHit[1] < -1948.5) || (transHit[1] > 1948.5) || (transHitP60Y < -1948.5) || (transHitP60Y > 1948.5) || (transHitM60Y  < -1948.5) || (transHitM60Y  > 1948.5)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.TOP_CORNER) {
						if ((transHit[1] < -1948.5) || (transHit[1] > 1948.5) || (transHitP60Y < -1948.5) || (transHitM60Y  > 1948.5) || (transHit[0] < -1125)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.UL_EDGE) {
						if ((transHit[1] > 1948.5) || (transHitM60Y < 0) || (transHitM60Y > 1948.5) || (transHitP60Y < -1948.5)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.UR_EDGE) {
						if ((transHit[1] < -1948.5) || (transHitP60Y < -1948.5) || (transHitP60Y > 0) || (transHitM60Y  > 1948.5)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.UL_CORNER) {
						if ((transHit[1] > 1948.5) || (transHitP60Y > 1948.5) || (transHitP60Y < -1948.5) || (transHitM60Y  > 1948.5) || (transHitP60X < -1125)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.UR_CORNER) {
						if ((transHit[1] < -1948.5) || (transHitP60Y < -1948.5) || (transHitM60Y < -1948.5) || (transHitM60Y  > 1948.5) || (transHitM60X < -1125)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.LL_CORNER) {
						if ((transHit[1] > 1948.5) || (transHitP60Y > 1948.5) || (transHitM60Y < -1948.5) || (transHitM60Y  > 1948.5) || (transHitM60X > 1125)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.LR_CORNER) {
						if ((transHit[1] < -1948.5) || (transHitM60Y < -1948.5) || (transHitP60Y < -1948.5) || (transHitP60Y  > 1948.5) || (transHitP60X > 1125)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.LL_EDGE) {
						if ((transHit[1] > 1948.5) || (transHitP60Y < 0) || (transHitP60Y > 1948.5) || (transHitM60Y < -1948.5)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.LR_EDGE) {
						if ((transHit[1] < -1948.5) || (transHitM60Y > 0) || (transHitM60Y < -1948.5) || (transHitP60Y > 1948.5)) {continue;}
						else {hitChannel = j;}
					}	
					if (tempType == tileType.BOTTOM_CORNER) {
						if ((transHit[1] < -1948.5) || (transHit[1] > 1948.5) || (transHitP60Y > 1948.5) || (transHitM60Y < -1948.5) || (transHit[0] > 1125)) {continue;}
						else {hitChannel = j;}
					}	
					if (tempType == tileType.SPLIT_LEFT) {
						if ((transHit[1] < -1948.5) || (transHit[1] > 0) || (transHitP60Y < -1948.5) || (transHitM60Y < -1948.5)) {continue;}
						else {hitChannel = j;}
					}
					if (tempType == tileType.SPLIT_RIGHT) {
						if ((transHit[1] < 0) || (transHit[1] > 1948.5) || (transHitP60Y > 1948.5) || (transHitM60Y  > 1948.5)) {continue;}
						else {hitChannel = j;}
					}
				}
			}
		}
		
		// -1 when no tile contains the hit, including hits farther than 2250 from every center.
		return hitChannel;
	}
	
	/**
	 * Constructor for geometry object using default path
	 */
	public Geometry() {
		// Neighbors and centroids stay unloaded until first requested.
		this(DEFAULT_PATH);
	}
	/**
	 * Constructor for geometry object
	 * @param path	Path to the file containing a list of centers and vertices
	 */
	public Geometry(String path) {
		// The read also fills centers and typeList; on a read error they keep zeros and nulls.
		geometryArray = initializeGeometry(path);
	}

	/**
	 * Seven rows cap how many vertex lines one channel may have; unused rows stay (0, 0).
	 */
	private double[][] freshPixelArray() {
		return new double[7][2];
	}

	/**
	 * Returns the live GUI-unit table, not a copy.
	 */
	public double[][] getPixelCenters() {
		return(centers);
	}
	
	public int[][] getRealCenters() {
		int[][] realCenters = new int[1024][2];
		
		for (int j =0; j<1024;j++) {
			// Example: a GUI center of (1.5, -2.25) becomes (1050, -1575).
			realCenters[j][0] = (int)Math.round(700*centers[j][0]);
			realCenters[j][1] = (int)Math.round(700*centers[j][1]);
		}
		return(realCenters);
	}
	
	public double[] getChannelCenter(int channel) {
		return(centers[channel]);
	}
	
	public int[] getRealCenter(int channel) {
		int[] position = new int[2];
		position[0] = (int)Math.round(700*centers[channel][0]);
		position[1] = (int)Math.round(700*centers[channel][1]);
		return(position);
	}
	
	private double[][][] initializeGeometry(String path) {
		double[][][] geometryArray = new double[1024][7][2];
		try {
			// The resource is grouped by channel: a tab-separated center line of index, x, y and
			// type code, then vertex lines of index, x and y under the same index; a new index
			// starts the next group.
			BufferedReader reader = new BufferedReader(new InputStreamReader(KpixHepRepConverter.class.getResourceAsStream(path)));
			String line=reader.readLine();
			String[] coords = line.split("\t");
			String indexNew = coords[0];

			while (line != null) {
				// Here coords holds the group's first line, which is read as the center line.
				String indexOld = coords[0];
				double[][] pixelArray = freshPixelArray();
				int j = 0;

				int intIndex = Integer.valueOf(indexNew);
				centers[intIndex][0] = Double.valueOf(coords[1]);
				centers[intIndex][1] = Double.valueOf(coords[2]);
				typeList[intIndex] = typeIndex[Integer.valueOf(coords[3])];
				
				// The line right after a center line is stored as a vertex without checking its
				// index, since indexNew still holds the center's index at the first inner test.
				line=reader.readLine();
				coords = line.split("\t");
				while (indexNew.equals(indexOld) && line != null){

					pixelArray[j][0] = Double.valueOf(coords[1]);
					pixelArray[j][1] = Double.valueOf(coords[2]);
					
					line=reader.readLine();
					if (line!=null)
						coords = line.split("\t");
					// After the last vertex, coords keeps the next group's first line, which the
					// outer loop reuses as that group's center line without rereading.
					indexNew = coords[0];
					j=j+1;
				}
				
				// Channels with no group in the file keep an all-zero 7x2 block.
				geometryArray[Integer.valueOf(indexOld)] = pixelArray;	
			}
			reader.close();
		}
		catch(FileNotFoundException e) {
			System.out.printf("Could not read file '%s', file not found.\n", path);
			e.printStackTrace();
		}
		catch(IOException e) {
			System.out.printf("Could not read file '%s', IOException encountered.\n", path);
			e.printStackTrace();
		}
		
		return geometryArray;
	}

	public double[][][] getGeometryArray() {
		return geometryArray;
	}

	public tileType getType(int index) {
		return typeList[index];
	}

	public String getTypeString(int index) {
		return typeList[index].toString();
	}

	public tileType[] getTypeList() {
		return typeList;
	}
	
	/**
	 * Returns an array with a list of all neighbors for each channel.
	 * 
	 * @return Array of arrays with neighbor indices for each channel
	 */
	public int[][] getNeighbors() {
		// Either overload loads the table on first call; the cached array itself is returned.
		if (!neighborsInitialized)
			neighborArray = initializeNeighbors();
		return neighborArray;
	}
	
	/**
	 * Returns an array with direct neighbors to a channel index
	 * 
	 * @param channel	Index of the channel to return neighbors of
	 * @return			Array of direct neighbors
	 */
	public int[] getNeighbors(int channel) {
		if (!neighborsInitialized)
			neighborArray = initializeNeighbors();
		return neighborArray[channel];
	}
	
	private int[][] initializeNeighbors() {
		return initializeNeighbors(DEFAULT_NEIGHBORS_PATH);
	}
	
	/**
	 * Line k lists channel k's neighbors as space-separated ints, up to ten; reading stops after
	 * 1024 lines, and channels with no line keep ten zeros rather than -1.
	 */
	private int[][] initializeNeighbors(String path){
		int[][] out = new int[1024][10];
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(KpixHepRepConverter.class.getResourceAsStream(path)));
			String line = reader.readLine();
			String[] pixels = line.split(" ");
			int index = 0;
			while (line != null && index < 1024) {
				for(int i=0;i<pixels.length;i++)
					out[index][i]= Integer.valueOf(pixels[i]);
				// Unused slots get -1, e.g. the line "3 5 7" becomes 3, 5, 7 and seven -1 entries.
				for (int i=pixels.length;i<10;i++)
					out[index][i] = -1;
				line = reader.readLine();
				if (line != null)
					pixels = line.split(" ");
				index++;
			}
			reader.close();
		}
		catch(FileNotFoundException e) {
			System.out.printf("Could not read file '%s', file not found.\n", path);
			e.printStackTrace();
		}
		catch(IOException e) {
			System.out.printf("Could not read file '%s', IOException encountered.\n", path);
			e.printStackTrace();
		}
		// Like the centroid flag, set even after a failed read.
		neighborsInitialized = true;
		return out;
	}
	
	/**
	 * Generates a String with a message containing information about the channel
	 * @param index		Index of channel to generate string about
	 * @return			messageString
	 */
	public String getInfo(int index) {
		String out = "Channel #"+index+": ";
		out=out+"type="+getTypeString(index)+" ";
		out=out+"real_x="+getRealCenter(index)[0]+" ";
		out=out+"real_y="+getRealCenter(index)[1]+" ";
		out=out+"gui_x="+getChannelCenter(index)[0]+" ";
		out=out+"gui_y="+getChannelCenter(index)[1]+" ";
		out=out+"neighbors=";
		// All ten slots are printed, -1 padding included, each followed by a comma, so the text
		// ends in a comma.
		for(int n : getNeighbors(index))
			out=out+String.valueOf(n)+",";
		return out;
	}

}
