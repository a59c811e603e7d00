/*
 * Host callbacks VideoFragment uses for picture-in-picture, back navigation and web app size
 * changes.
 */
package app.activity.video;

public interface VideoContainer {
    void requestPip();
    void onWebAppBack();
    void toggleWebAppSize(boolean isFullScreen, String title);
}
