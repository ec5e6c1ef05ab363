/*
 * Holds the per-molecule lists that subclasses fill and export, and supplies dialog hooks that do
 * nothing; loadSettings here returns false.
 */
package renverix.automatonsValidation.java.gui.PopulateMolecules;

import java.io.IOException;
import java.util.ArrayList;

import renverix.core.java.gui._BaseDialog_;

public class _BasePopulateMoleculesForSample_ extends _BaseDialog_ {

	/**
	 * These are parallel lists: entry i of each describes the same molecule, so any add or insert
	 * must be applied to all of them at the same index.
	 */
	protected ArrayList<Double> molIndex = new ArrayList<>();
	protected ArrayList<Double> rIndex = new ArrayList<>(); //row index
	protected ArrayList<Double> cIndex = new ArrayList<>(); //column index
	protected ArrayList<Double> xPosition = new ArrayList<>();
	protected ArrayList<Double> yPosition = new ArrayList<>();
	protected ArrayList<Double> alpha = new ArrayList<>(); //Angle of the molecule

	//----------------------------------------------------------------------------------

	@Override
	public boolean beforeSetupDialog(String arg) {
		// bypass reading image
		autoOpenImp = false;
		// bypass reading settings
		useSettingsObserver = false;
		return true;
	}

	@Override
	public void setupDialog()
	{
		//Nothing
	}

	@Override
	public boolean loadSettings() {
		//Nothing
		return false;
	}

	@Override
	public void execute() throws InterruptedException, IOException {
		//Nothing
	}
}
