/*
 * Declares a chainable step whose next() returns the following Stage.
 */
package app.functions;

public interface Stage {
    Stage next();
}
