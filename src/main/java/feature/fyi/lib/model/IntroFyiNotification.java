/*
 * Placeholder notification with a static type holder for an intro code and a fixed negative id,
 * built with empty constructor arguments.
 */
package feature.fyi.lib.model;

public abstract class IntroFyiNotification extends FYINotification {
    
    public static LazyTypeHolder introNotification = new LazyTypeHolder(InternedIdentifier.getOrCreate("Android_intro_fyi_type_code", "Android_intro_fyi", ""));
    public static int notificationId = -10;
    protected IntroFyiNotification() {
        super(0, null, null, null, null, null, false, null,false);
    }
    

    
}
