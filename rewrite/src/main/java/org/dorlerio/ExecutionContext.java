package org.dorlerio;

/**
 * Handed along to every visitor of a recipe run.
 */
public class ExecutionContext {
}
