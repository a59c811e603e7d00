/*
 * Notified when a section's state change starts and finishes, with its action name and expanded
 * flag.
 */
package app.activity.contractdetails2;

public interface SectionStateListener
{
      void onStateChangeStarted(String actionName, BaseCdSectionWrapper sectionWrapper, boolean itemExpanded);
      void onStateChangeFinished(String actionName, BaseCdSectionWrapper sectionWrapper, boolean itemExpanded);
}
