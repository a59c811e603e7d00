/*
 * Declares an empty final class that has no fields or methods.
 */
package app.activity.exercise;

public final class OptionExerciseConstants
{
}
