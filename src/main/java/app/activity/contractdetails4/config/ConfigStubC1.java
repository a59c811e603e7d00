/*
 * Defines an abstract class with no fields, methods or constructors of its own.
 */
package app.activity.contractdetails4.config;

public abstract class ConfigStubC1
{

}
