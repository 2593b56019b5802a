package de.syrero.rain.wear;

/**
 * Takes the copyright text of the visible map area.
 */
public interface CopyrightSetter {
	public void setCopyrights(String copyrights);
}
