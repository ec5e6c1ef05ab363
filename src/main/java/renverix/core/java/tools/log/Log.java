package renverix.core.java.tools.log;

import ij.IJ;

public class Log {

	/** Shows the text in ImageJ's status bar */
	public void status(String text) {
		// Each call replaces whatever the status bar showed before.
		IJ.showStatus(text);
	}
}
