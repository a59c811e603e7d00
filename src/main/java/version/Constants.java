package version;

public abstract class Constants {

  /**
   * A typed null constant for places that need a named null String.
   */
  public static final String NULL_VALUE=null;

  /**
   * The brand this build is made for: the app's own company brand (the name BrandConfig puts in for
   * ${companyName}). A partner brand here makes AllowedFeatures.isImpactBuild true.
   */
  public static final String BRAND="Northwind Capital";
}
