/*
 * Declares an empty abstract class that has no members.
 */
package app.activity.portfolio;

public abstract class AbstractPortfolioStub {

}
