package renverix.core.java.tools.array;

import java.util.ArrayList;

public class ArrayCasting {

	/** The list's values in order; the second argument selects the element type */
	public static double[] toArray(ArrayList<Double> list, double type) {
		// An empty list gives an empty array.
		double[] array = new double[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}
}
