/*
 * Exercises the molecule-populating plugin end to end by running it with macro options, then
 * reading back the CSV table and preview TIFF it writes into a temporary folder. runPlugin
 * supplies the options and both output paths; run then parses the table into the shared fields
 * metadata, header and rows and opens the preview, so each test calls run before asserting on
 * those fields. The tests check the tile layout and cluster shapes, fluorophore grouping, the
 * pixel grid of the preview, settings remembered between runs, and that a failed table write is
 * reported and stops the run.
 */
package renverix.automatonsValidation.java.gui.PopulateMolecules;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the plugin as ImageJ does, its dialog and both save dialogs answered by macro options; needs a display (Xvfb) */
public class PopulateMoleculesForTestSampleRandomTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by run and cleared at its start, so each assertion sees only the latest run's output.
	 */
	Map<String, String> metadata = new LinkedHashMap<>();
	String header;
	List<double[]> rows = new ArrayList<>();
	ImagePlus preview;

	/** ImageJ hands macro options only to threads whose name starts with "Run$_" */
	void runPlugin(String options, File table, File tiff) {
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options + " table=" + table + " save=" + tiff);
		try {
			new PopulateMoleculesForTestSampleRandom_().run("");
		}
		finally {
			// Cleared even on failure so leftover options cannot answer a later test's dialogs.
			Macro.setOptions(null);
		}
	}

	void run(String options) throws IOException {
		File table = new File(folder.getRoot(), "molecules.csv");
		File tiff = new File(folder.getRoot(), "preview.tif");
		runPlugin(options, table, tiff);
		metadata.clear();
		header = null;
		rows.clear();
		for (String line : Files.readAllLines(table.toPath())) {
			if(line.startsWith("# ")) {
				// Limit 2 keeps any " = " inside a value, such as a printed array, in the value.
				String[] entry = line.substring(2).split(" = ", 2);
				metadata.put(entry[0], entry[1]);
			}
			else if(header == null) {
				header = line;
			}
			else {
				String[] values = line.split(",");
				double[] row = new double[values.length];
				for (int i = 0; i < values.length; i++) {
					row[i] = Double.parseDouble(values[i]);
				}
				rows.add(row);
			}
		}
		preview = IJ.openImage(tiff.getPath());
	}

	/** Sizes of the runs of one position: the fluorophores of each antibody */
	List<Integer> fluorophoreCounts() {
		List<Integer> counts = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			// Rows belong to one antibody while x (column 3) and y (column 4) repeat exactly; for
			// example positions A, A, B give counts [2, 1].
			boolean repeat = i > 0 && rows.get(i)[3] == rows.get(i - 1)[3] && rows.get(i)[4] == rows.get(i - 1)[4];
			if(repeat) {
				counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
			}
			else {
				counts.add(1);
			}
		}
		return counts;
	}

	@Test
	public void populatesClustersOfMoleculesAndSavesTableAndPreview() throws IOException {
		run("smallest=40 largest=130 minimum=10 maximum=25 maximum_0=5 number=4 aspect=1 aspect_0=1.5 aspect_1=2 minimum_0=2 maximum_1=4 tile=1000 pixel=10");
		double[] sizes = {40, 70, 100, 130};
		double[] aspects = {1, 1.5, 2};
		assertEquals(15, metadata.size());
		assertEquals("[40.0, 70.0, 100.0, 130.0]", metadata.get("clusterSizes"));
		assertEquals("Quasi-random", metadata.get("clusterType"));
		assertEquals("4.0", metadata.get("maxFluorophores"));
		assertEquals("Molecule index,Row index,Column index,x position (nm),y position (nm),angle (rad)", header);

		Map<String, double[]> centres = new LinkedHashMap<>();
		for (int i = 0; i < rows.size(); i++) {
			double[] m = rows.get(i);
			assertEquals(i, m[0], 0);
			int row = (int) m[1], col = (int) m[2];
			double[] centre = centres.get(row + "," + col);
			if(centre == null) {
				// The first molecule met in a tile sits at its centre: column 2 of 1000 nm tiles
				// gives x = 2500.
				assertEquals(col * 1000 + 500, m[3], 0);
				assertEquals(row * 1000 + 500, m[4], 0);
				centre = m;
				centres.put(row + "," + col, m);
			}
			assertTrue(m[3] > col * 1000 && m[3] < col * 1000 + 1000 && m[4] > row * 1000 && m[4] < row * 1000 + 1000);
			double radius = sizes[col] / 2, angle = centre[5];
			double dx = m[3] - centre[3], dy = m[4] - centre[4];
			double u = dx * Math.cos(angle) + dy * Math.sin(angle);
			double v = dx * Math.sin(angle) - dy * Math.cos(angle);
			// Rotating the offset by the centre row's angle puts it on the ellipse's axes: half
			// the column's size along u, times the row's aspect along v; the 1e-9 absorbs
			// rounding.
			assertTrue(u * u / (radius * radius) + v * v / Math.pow(radius * aspects[row], 2) <= 1 + 1e-9);
		}
		// Four sizes as columns times three aspects as rows.
		assertEquals(12, centres.size());

		List<double[]> positions = new ArrayList<>();
		int first = 0;
		for (int count : fluorophoreCounts()) {
			assertTrue(count >= 2 && count <= 4);
			positions.add(rows.get(first));
			first += count;
		}
		// At least one antibody per tile, and more than one in some.
		assertTrue(positions.size() > 12);
		Set<Integer> pixels = new HashSet<>();
		for (double[] p : positions) {
			for (double[] q : positions) {
				// Identity, not position, skips a row compared with itself.
				assertTrue(p == q || Math.hypot(p[3] - q[3], p[4] - q[4]) >= 10);
			}
			// Row-major index in the 400-pixel-wide preview: x = 1234 nm, y = 56 nm gives 123 + 6
			// * 400 = 2523.
			pixels.add((int) Math.round(p[3] / 10) + (int) Math.round(p[4] / 10) * 400);
		}

		// Four 1000 nm tiles across at 10 nm per pixel; three rows of tiles down.
		assertEquals(400, preview.getWidth());
		assertEquals(300, preview.getHeight());
		float[] image = (float[]) preview.getProcessor().getPixels();
		for (int i = 0; i < image.length; i++) {
			assertEquals(pixels.contains(i) ? 1 : 0, image[i], 0);
		}
	}

	@Test
	public void growsAClusterOfThousandsOfMoleculesThatFillsItsTileToTheImageEdges() throws IOException {
		run("smallest=1800 largest=1800 minimum=10 maximum=25 maximum_0=5 number=1 aspect=0.1 aspect_0=0.1 aspect_1=1 minimum_0=1 maximum_1=1 tile=1200 pixel=10");
		assertTrue(rows.size() > 7000);
		// 360 pixels of 10 nm are 3600 nm, three 1200 nm tiles.
		assertEquals(360, preview.getHeight());
	}

	@Test
	public void remembersTheSettingsOfThePreviousRun() throws IOException {
		run("smallest=35 largest=60 minimum=10 maximum=25 maximum_0=3 number=2 aspect=1 aspect_0=1 aspect_1=1 minimum_0=1 maximum_1=1 tile=500 pixel=10");
		// "smallest" is omitted, so 35 must come from the previous run's stored value.
		run("largest=70 minimum=10 maximum=25 maximum_0=3 number=2 aspect=1 aspect_0=1 aspect_1=1 minimum_0=1 maximum_1=1 tile=500 pixel=10");
		assertEquals("35.0", metadata.get("minSizeCluster"));
		assertEquals("[35.0, 70.0]", metadata.get("clusterSizes"));
	}

	@Test
	public void singleClusterSingleFluorophoreAndPixelSizeLoweredToDivideTheTile() throws IOException {
		run("smallest=50 largest=300 minimum=10 maximum=25 maximum_0=3 number=1 aspect=1 aspect_0=1 aspect_1=1 minimum_0=1 maximum_1=1 tile=1000 pixel=7");
		// With one cluster, only the smallest size is used.
		assertEquals("[50.0]", metadata.get("clusterSizes"));
		for (int count : fluorophoreCounts()) {
			assertEquals(1, count);
		}
		// One 1000 nm tile across 200 pixels means 5 nm pixels, not the 7 asked for.
		assertEquals(200, preview.getWidth());
		assertEquals(600, preview.getHeight());
	}

	@Test
	public void failureToWriteTheTableIsReportedAndStopsTheRun() {
		List<Throwable> reported = new ArrayList<>();
		IJ.setExceptionHandler(reported::add);
		try {
			// The table's parent directory does not exist, so writing it fails.
			runPlugin("number=1 tile=500 pixel=10", new File(folder.getRoot(), "missing/molecules.csv"), new File(folder.getRoot(), "preview.tif"));
		}
		finally {
			IJ.setExceptionHandler(null);
		}
		assertEquals(1, reported.size());
		assertTrue(reported.get(0) instanceof IOException);
		// No preview means the run stopped after the table failed.
		assertFalse(new File(folder.getRoot(), "preview.tif").exists());
	}
}
