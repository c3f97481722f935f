package app.encoding;

/**
 * Marks a class that holds an encoder setup.
 */
public interface Configurator {
}
