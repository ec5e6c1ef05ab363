package renverix.core.java.gui;

import ij.IJ;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import renverix.core.java.tools.log.Log;
import renverix.core.java.tools.utils.Prefs;

/** Start of every dialog plugin: ImageJ calls run, which sets up and shows the dialog, loads its settings and executes */
public abstract class _BaseDialog_ implements PlugIn {

	protected NonBlockingGenericDialog gd;
	protected boolean autoOpenImp, useSettingsObserver;
	protected Log log = new Log();

	private Map<String, String> settings = new LinkedHashMap<>();

	//----------------------------------------------------------------------------------

	public abstract boolean beforeSetupDialog(String arg);

	public abstract void setupDialog();

	public abstract boolean loadSettings();

	public abstract void execute() throws InterruptedException, IOException;

	//----------------------------------------------------------------------------------

	@Override
	public void run(String arg) {
		// A false return stops the run before any dialog is built or shown.
		if(!beforeSetupDialog(arg)) {
			return;
		}
		setupDialog();
		// A subclass that leaves gd null skips the dialog and goes straight to loading its
		// settings.
		if(gd != null) {
			gd.showDialog();
			if(gd.wasCanceled()) {
				return;
			}
		}
		// Runs only after OK; false stops the run before execute.
		if(!loadSettings()) {
			return;
		}
		try {
			execute();
		}
		catch (InterruptedException | IOException e) {
			// Only these two are handed to ImageJ; other exceptions reach the caller of run.
			IJ.handleException(e);
		}
	}

	/** Value remembered for the key, else the default */
	public double getPrefs(String key, double defaultValue) {
		// The class name prefix keeps two dialogs using the same key from sharing a value.
		return Prefs.get(getClass().getName() + "." + key, defaultValue);
	}

	/** Remembers the value for the key, and keeps it among this dialog's settings */
	public void setPrefs(String key, double value) {
		Prefs.set(getClass().getName() + "." + key, value);
		settings.put(key, String.valueOf(value));
	}

	/** This dialog's settings, key to value, in the order they were set */
	public Map<String, String> getPrefs() {
		return new LinkedHashMap<>(settings);
	}
}
