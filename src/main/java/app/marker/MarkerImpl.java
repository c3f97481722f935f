/*
 * Empty implementation of DeprecatedHolder's Marker interface, with no members.
 */
package app.marker;

public final class MarkerImpl implements DeprecatedHolder.Marker {
}
