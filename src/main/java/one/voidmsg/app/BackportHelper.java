/*
 * Declares an empty final class with no fields or methods.
 */
package one.voidmsg.app;

public final class BackportHelper {}
