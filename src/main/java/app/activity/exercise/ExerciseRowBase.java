/*
 * Empty abstract type with no members, state or behavior.
 */
package app.activity.exercise;

public abstract class ExerciseRowBase {
}
