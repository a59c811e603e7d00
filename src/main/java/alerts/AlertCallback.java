/*
 * Notified of an alert request's outcome; neither method receives any data.
 */
package alerts;

public interface AlertCallback
{
    public void onSuccess();
    public void onFailure();
}
