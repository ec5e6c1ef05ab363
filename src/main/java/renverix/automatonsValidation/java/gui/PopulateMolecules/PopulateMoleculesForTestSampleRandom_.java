/*
 * Generates a synthetic sample of molecule positions on a grid of square tiles, three rows by a
 * chosen number of columns, with each tile holding one cluster grown outward from its centre
 * inside a rotated ellipse. loadSettings copies the dialog values into fields. execute then builds
 * the clusters, optionally duplicates each molecule into several fluorophores, writes the
 * inherited parallel lists to a table with the settings as metadata, and renders each molecule as
 * one pixel in a saved preview image. The lists and the growth queue are never cleared here, so a
 * second execute on the same instance would append to them.
 */
package renverix.automatonsValidation.java.gui.PopulateMolecules;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NonBlockingGenericDialog;
import ij.io.FileSaver;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import renverix.core.java.tools.array.ArrayCasting;
import renverix.core.java.tools.array.ImageStackToFromArray;
import renverix.core.java.tools.io.SaveRenveRixTable;
import renverix.core.java.tools.utils.Prefs;

public class PopulateMoleculesForTestSampleRandom_ extends _BasePopulateMoleculesForSample_ {

	/**
	 * Half the current column's cluster size. It is set for each tile before growth starts and is
	 * read by circleCheck.
	 */
	double radius;
	/**
	 * Queue of accepted positions still to be used as growth seeds. Keys come from the
	 * ever-increasing mapKey, so firstKey always gives the oldest entry.
	 */
	TreeMap<Integer, double[]> positionsToAnalyse = new TreeMap<>();
	int mapKey = 0;

	//----------------------------------------------------------------------------------

	double minSizeCluster;
	double maxSizeCluster;

	double minSeparation;
	double maxSeparation;

	double aspectRatio1;
	double aspectRatio2;
	double aspectRatio3;

	int numberOfCluster;
	int maxFails;
	int tileWidth;
	int pixelSize;

	int minFluorophores;
	int maxFluorophores;

	//----------------------------------------------------------------------------------

	@Override
	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;
	}

	@Override
	public void setupDialog()
	{
		gd = new NonBlockingGenericDialog("Populate Molecules for Test Sample...");

		gd.addMessage("~~~Cluster parameters~~~\n");

		gd.addNumericField("Smallest cluster diameter (nm)", getPrefs("minSizeCluster", 30), 2);
		gd.addNumericField("Largest cluster diameter (nm)", getPrefs("maxSizeCluster", 300), 2);

		gd.addNumericField("Minimum molecule separation (nm)", getPrefs("minSeparation", 10), 2);
		gd.addNumericField("Maximum molecule separation (nm)", getPrefs("maxSeparation", 25), 2);

		gd.addNumericField("Maximum number of failures", getPrefs("maxFails", 5), 0);
		gd.addNumericField("Number of clusters per row", getPrefs("numberOfCluster", 10), 0);

		gd.addMessage("~~~Aspect ratio parameters~~~\n");

		gd.addNumericField("Aspect ratio in row 1 (y:x)", getPrefs("aspectRatio1", 1), 2);
		gd.addNumericField("Aspect ratio in row 2 (y:x)", getPrefs("aspectRatio2", 1.5), 2);
		gd.addNumericField("Aspect ratio in row 3 (y:x)", getPrefs("aspectRatio3", 2), 2);

		gd.addMessage("~~~Labelling parameters~~~\n");

		gd.addNumericField("Minimum number of fluorophores per antibody", getPrefs("minFluorophores", 2), 0);
		gd.addNumericField("Maximum number of fluorophores per antibody", getPrefs("maxFluorophores", 8), 0);

		gd.addMessage("~~~Image parameters~~~\n");

		gd.addNumericField("Tile width (nm)", getPrefs("tileWidth", 5000), 0);
		gd.addNumericField("Pixel size for preview (nm)", getPrefs("pixelSize", 10), 0);
	}

	@Override
	public boolean loadSettings() {
		// Values are read in the same order the fields were added in setupDialog; reordering one
		// side without the other mixes up settings. The int casts truncate fractional entries.
		minSizeCluster = gd.getNextNumber();
		maxSizeCluster = gd.getNextNumber();

		minSeparation = gd.getNextNumber();
		maxSeparation = gd.getNextNumber();

		maxFails = (int) gd.getNextNumber();
		numberOfCluster = (int) gd.getNextNumber();

		aspectRatio1 = gd.getNextNumber();
		aspectRatio2 = gd.getNextNumber();
		aspectRatio3 = gd.getNextNumber();

		minFluorophores = (int) gd.getNextNumber();
		maxFluorophores = (int) gd.getNextNumber();

		tileWidth = (int) gd.getNextNumber();
		pixelSize = (int) gd.getNextNumber();

		setPrefs("minSizeCluster", minSizeCluster);
		setPrefs("maxSizeCluster", maxSizeCluster);

		setPrefs("minSeparation", minSeparation);
		setPrefs("maxSeparation", maxSeparation);

		setPrefs("maxFails", maxFails);
		setPrefs("numberOfCluster", numberOfCluster);

		setPrefs("aspectRatio1", aspectRatio1);
		setPrefs("aspectRatio2", aspectRatio2);
		setPrefs("aspectRatio3", aspectRatio3);

		setPrefs("minFluorophores", minFluorophores);
		setPrefs("maxFluorophores", maxFluorophores);

		setPrefs("tileWidth", tileWidth);
		setPrefs("pixelSize", pixelSize);

		Prefs.savePreferences();
		return true;
	}

	@Override
	public void execute() throws InterruptedException, IOException {

		String rowTitle = "RANDOM CLUSTERS. Rows: ";

		// Sizes are evenly spaced from smallest to largest: 30 to 300 nm with 10 clusters gives an
		// interval of 30 and sizes 30, 60, ..., 300.
		double[] clusterSizes = new double[numberOfCluster];
		// a single cluster per row takes the smallest size
		double clusterInterval = numberOfCluster > 1 ? (maxSizeCluster - minSizeCluster)/(numberOfCluster - 1) : 0;

		for (int i = 0; i < numberOfCluster; i++) {
			clusterSizes[i] = minSizeCluster + clusterInterval * i;
		}

		double[] aspectRatios = {aspectRatio1, aspectRatio2, aspectRatio3};
		populateMoleculesVaryingAspect(clusterSizes, aspectRatios);
		rowTitle += "aspect ratios [" + aspectRatio1 + ", " + aspectRatio2 + ", " + aspectRatio3 + "]; ";

		// Duplication runs before molIndex is filled, so every copy gets its own molecule index.
		if(minFluorophores != 1 || maxFluorophores != 1) {
			putMultipleFluorophores();
		}

		for(double i = 0; i < xPosition.size(); i++) {
			molIndex.add(i);
		}

		// Shrinks the preview pixel until it divides the tile evenly; for example, a 5000 nm tile
		// with 30 nm pixels ends at 25 nm.
		while(tileWidth % pixelSize != 0) {
			pixelSize--;
		}
		// With 10 columns, 5000 nm tiles and 10 nm pixels, the preview is 5000 by 1500 pixels.
		int width = tileWidth*numberOfCluster / pixelSize;
		int height = tileWidth*3 / pixelSize;
		float[] previewPixels = new float[width*height];

		Map<String, double[]> data = new LinkedHashMap<>();
		data.put("Molecule index", ArrayCasting.toArray(molIndex, 0.0));
		data.put("Row index", ArrayCasting.toArray(rIndex, 0.0));
		data.put("Column index", ArrayCasting.toArray(cIndex, 0.0));
		data.put("x position (nm)", ArrayCasting.toArray(xPosition, 0.0));
		data.put("y position (nm)", ArrayCasting.toArray(yPosition, 0.0));
		data.put("angle (rad)", ArrayCasting.toArray(alpha, 0.0));

		Map<String, String> metadata = getPrefs();
		metadata.put("clusterSizes", Arrays.toString(clusterSizes));
		metadata.put("clusterType", "Quasi-random");

		/** Saving into file */
		log.status("Saving molecules positions into file...");
		SaveRenveRixTable.saveRenveRixTable(null, metadata, data);

		/** Populate into preview Image */
		log.status("Populating molecules into image...");
		for (int n = 0; n < xPosition.size(); n++) {
			// Rounding can reach the image edge, so indices are clamped: x = 49999.9 nm at 10 nm
			// per pixel rounds to 5000 and becomes 4999. Copies of one molecule land on the same
			// pixel.
			int xp = (int) Math.min(Math.round(xPosition.get(n) / pixelSize), width - 1);
			int yp = (int) Math.min(Math.round(yPosition.get(n) / pixelSize), height - 1);
			previewPixels[xp + yp * width] = 1;
		}

		/** Create column title and image Title, then show and save preview Image */
		String colTitle = "Columns: cluster sizes [";
		// Only the last size closes the bracket.
		for (int i = 0; i < numberOfCluster; i++) {
			if(i == numberOfCluster - 1) {
				colTitle += clusterSizes[i] + "]; ";
			}
			else {
				colTitle += clusterSizes[i] + ", ";
			}
		}

		String impTitle = rowTitle + colTitle + "Tile size = " + tileWidth + "nm. Rendered pixel size = " + pixelSize + "nm";

		final ImageStack imsPreview = ImageStackToFromArray.ImageStackFromFloatArray(previewPixels, width, height);
		ImagePlus impPreview = new ImagePlus(impTitle, imsPreview);
		impPreview.show();

		FileSaver fs = new FileSaver(impPreview);
		fs.save();
	}

	/** Populate Molecules based on cluster sizes and aspect ratios parameters */
	private void populateMoleculesVaryingAspect(double[] clusterSizes, double[] aspectRatios) {

		Random randomGenerator = new Random();

		// There is one row per aspect ratio. Tile (row, col) spans col*tileWidth to
		// (col+1)*tileWidth in x, and the same range by row in y.
		for (int row = 0; row < 3; row++) {

			double aspectRatio = aspectRatios[row];

			for (int col = 0; col < numberOfCluster; col++) {

				double xStart = col*tileWidth;
				double yStart = row*tileWidth;
				// tileWidth / 2 is integer division because tileWidth is an int.
				double xCent = tileWidth / 2 + xStart;
				double yCent = tileWidth / 2 + yStart;
				radius = clusterSizes[col] / 2;

				// The tile centre is stored as the cluster's first molecule, with the ellipse
				// rotation, a value in [0, π), as its angle.
				double rotationAngle = randomGenerator.nextDouble() * 3.14159;

				rIndex.add((double) row);
				cIndex.add((double) col);
				xPosition.add(xCent);
				yPosition.add(yCent);
				alpha.add(rotationAngle);

				populateMolecules(row, col, xCent, yCent, xCent, yCent, aspectRatio, rotationAngle);
			}
		}
	}

	/** Tries to add a molecule within a cluster based on the distance to previous molecule */
	private void populateMolecules(int row, int col, double xCent, double yCent, double xc, double yc, double aspectRatio, double rotationAngle) {

		Random randomGenerator = new Random();

		/** Each kept molecule is queued, then tried around in turn until the queue is empty */
		while(true) {
			int count = 0;

			// Accepted candidates do not reset count, so a seed is abandoned after maxFails
			// rejections in total. With maxFails of 0 or less nothing is tried, and the cluster
			// stays a single molecule.
			while(count < maxFails) {

				/** Polar co-ordinates */
				double dist = (randomGenerator.nextDouble() * (maxSeparation-minSeparation)) + minSeparation;
				// The step length lies in [minSeparation, maxSeparation) from the current seed
				// (xc, yc), which starts at the tile centre.
				double angle = (randomGenerator.nextDouble() * 2 * 3.14159);

				//cartesian co-ordinates
				double x = dist * Math.cos(angle) + xc;
				double y = dist * Math.sin(angle) + yc;

				if(moleculeCheck(xCent, yCent, x, y, row, col, aspectRatio, rotationAngle)) {

					rIndex.add((double) row);
					cIndex.add((double) col);
					xPosition.add(x);
					yPosition.add(y);
					// Non-centre molecules store the step direction, not the ellipse rotation, as
					// their angle.
					alpha.add(angle);

					positionsToAnalyse.put(mapKey, new double[]{x,y});
					mapKey++;
				}
				else {
					count++;
				}
			}

			// Once the queue is empty the cluster is finished, and the queue is left empty for the
			// next tile.
			if(positionsToAnalyse.size() > 0) {
				int firstKey = positionsToAnalyse.firstKey();
				xc = positionsToAnalyse.get(firstKey)[0];
				yc = positionsToAnalyse.get(firstKey)[1];
				positionsToAnalyse.remove(firstKey);
			}
			else {
				break;
			}
		}
	}

	private boolean moleculeCheck(double xCent, double yCent, double x, double y, int row, int col, double aspectRatio, double rotationAngle) {

		// All three tests must pass. The boundary and ellipse tests run first, so the separation
		// scan over every molecule only runs for candidates that pass both.
		if(boundaryCheck(x, y, row, col) && circleCheck(xCent, yCent, x, y, aspectRatio, rotationAngle) && separationCheck(x, y)) {
			return true;
		}
		return false;
	}

	private boolean circleCheck(double xCent, double yCent, double x, double y, double aspectRatio, double rotationAngle) {

		// Rotates the offset from the tile centre by rotationAngle so the ellipse axes line up
		// with xTerm and yTerm.
		double xTerm = (x-xCent)*Math.cos(rotationAngle)+(y-yCent)*Math.sin(rotationAngle);
		double yTerm = (x-xCent)*Math.sin(rotationAngle)-(y-yCent)*Math.cos(rotationAngle);

		// xTerm is bounded by radius and yTerm by radius*aspectRatio. With radius 15, aspect ratio
		// 2 and angle 0, an offset of (0, 25) gives 625/900, which is inside.
		double circVal = (xTerm*xTerm/(radius*radius)) + (yTerm*yTerm/((radius*aspectRatio)*(radius*aspectRatio)));

		if(circVal <= 1) {
			return true;
		}

		return false;
	}

	private boolean separationCheck(double x, double y) {

		double eucDist;

		// Compares against every stored molecule in all tiles, including the cluster centre, so
		// the cost grows linearly with the number already placed.
		for(int i=0; i<xPosition.size(); i++) {
			eucDist = (xPosition.get(i) - x) * (xPosition.get(i) - x) + (yPosition.get(i) - y) * (yPosition.get(i) - y);

			if(Math.sqrt(eucDist) < minSeparation) {
				return false;
			}
		}
		return true;
	}

	private boolean boundaryCheck(double x, double y, double row, double col) {

		// Strict inequalities reject points lying exactly on a tile edge.
		if(x > tileWidth*col && y > tileWidth*row && x < tileWidth*(col+1) && y < tileWidth*(row + 1)) {
			return true;
		}
		return false;
	}

	/** Populated with multiple fluorophores */
	private void putMultipleFluorophores() {

		Random randomGenerator = new Random();
		int ind = 0;
		// The count is taken before any copies are inserted, so the inserted copies do not extend
		// the loop.
		int fluorophoresToCheck = xPosition.size();

		for(int checked = 0; checked < fluorophoresToCheck; checked++) {

			int numFluorophores;

			if(minFluorophores != maxFluorophores) {
				// The count is uniform in [minFluorophores, maxFluorophores]. If max is below min,
				// the bound is not positive and Random.nextInt throws IllegalArgumentException.
				numFluorophores = randomGenerator.nextInt(maxFluorophores - minFluorophores + 1) + minFluorophores;
			}
			else {
				numFluorophores = minFluorophores;
			}

			// Copies are inserted directly after the original in every list; a count of 3 turns
			// the molecule at ind into identical entries at ind, ind+1 and ind+2. A count of 1
			// inserts nothing.
			for(int j = 1; j < numFluorophores; j++){

				rIndex.add(ind+j, rIndex.get(ind));
				cIndex.add(ind+j, cIndex.get(ind));
				xPosition.add(ind+j, xPosition.get(ind));
				yPosition.add(ind+j, yPosition.get(ind));
				alpha.add(ind+j, alpha.get(ind));
			}

			// Skips past the original and its copies to the next unprocessed molecule.
			ind += numFluorophores;
		}

	}
}
