package renverix.core.java.tools.io;

import ij.io.SaveDialog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.StringJoiner;

public class SaveRenveRixTable {

	/** Writes the metadata as "# key = value" lines, then a header of the column names and one line per row, comma separated.
	 * A null path asks the user where to save; Cancel writes nothing. */
	public static void saveRenveRixTable(String path, Map<String, String> metadata, Map<String, double[]> data) throws IOException {
		if(path == null) {
			// not "Save...": a macro passes this path as "table=", and the preview TIFF's dialog takes "save="
			SaveDialog sd = new SaveDialog("Table of molecules", "molecules", ".csv");
			// A null file name means the user pressed Cancel.
			if(sd.getFileName() == null) {
				return;
			}
			path = sd.getDirectory() + sd.getFileName();
		}
		// The first column sets the row count, so every column needs at least that many values.
		int rows = data.isEmpty() ? 0 : data.values().iterator().next().length;
		// Creates or overwrites the file; a missing parent directory throws IOException here.
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, String> entry : metadata.entrySet()) {
				writer.write("# " + entry.getKey() + " = " + entry.getValue());
				writer.newLine();
			}
			// Header and row values both follow the map's order, so each value sits under its
			// name.
			writer.write(String.join(",", data.keySet()));
			writer.newLine();
			for (int row = 0; row < rows; row++) {
				StringJoiner line = new StringJoiner(",");
				for (double[] column : data.values()) {
					line.add(String.valueOf(column[row]));
				}
				writer.write(line.toString());
				writer.newLine();
			}
		}
	}
}
