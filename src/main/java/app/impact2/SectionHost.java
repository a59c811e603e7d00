/*
 * Contract for a host that opens a section from a URL and supplies a title.
 */
package app.impact2;

public interface SectionHost {
    void showSection(String url);

    String title();
}
