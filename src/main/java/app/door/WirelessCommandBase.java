/*
 * Empty abstract base class with no fields or methods of its own.
 */
package app.door;

public abstract class WirelessCommandBase {}
