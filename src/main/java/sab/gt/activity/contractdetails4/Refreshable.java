/*
 * Declares refreshPlatform, which the subscription implements to act on its overnight link.
 */
package sab.gt.activity.contractdetails4;

public interface Refreshable
{
     public void refreshPlatform();
}
