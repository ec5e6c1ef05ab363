package renverix.core.java.tools.array;

import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Arrays;

public class ImageStackToFromArray {

	/** One 32-bit slice for each whole width x height plane of the array, each row-major (x + y * width) */
	public static ImageStack ImageStackFromFloatArray(float[] pixels, int width, int height) {
		ImageStack ims = new ImageStack(width, height);
		int planeSize = width * height;
		// A trailing partial plane is dropped: 25 values at 3 x 4 give two slices and one value
		// left over.
		for (int start = 0; start + planeSize <= pixels.length; start += planeSize) {
			ims.addSlice(new FloatProcessor(width, height, Arrays.copyOfRange(pixels, start, start + planeSize)));
		}
		return ims;
	}
}
