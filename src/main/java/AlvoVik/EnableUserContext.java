package AlvoVik;

/**
 * The state shared by the enable-user (activation) steps: the device accessor they log through.
 */
public class EnableUserContext {
    public final IPlatformAccessor logger;

    public EnableUserContext(IPlatformAccessor accessor) {
        this.logger = accessor;
    }
}
