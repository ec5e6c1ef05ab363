package renverix.core.java.tools.utils;

/** ImageJ's preferences: get, set and savePreferences, written to IJ_Prefs.txt and read again when ImageJ starts */
public class Prefs extends ij.Prefs {
}
