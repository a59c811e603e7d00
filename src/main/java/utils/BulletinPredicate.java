/*
 * Gives the Filter2 contract a second name and adds no members.
 */
package utils;

public interface BulletinPredicate extends Filter2 {
}
