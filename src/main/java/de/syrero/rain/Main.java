package de.syrero.rain;

/**
 * Adds nothing; every behaviour is inherited from de.syrero.rain.osm.Main.
 */
public class Main extends de.syrero.rain.osm.Main {
}
