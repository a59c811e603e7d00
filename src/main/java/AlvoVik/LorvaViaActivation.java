package AlvoVik;

/**
 * The activation state of the authenticator on this device, as the services screen asks for it
 * (the same stored state {@link LorvaViaClient} reads).
 */
public final class LorvaViaActivation {

    private LorvaViaActivation() {
    }

    public static boolean isAppActivatedLite2(boolean debug, IPlatformAccessor accessor) {
        return LorvaViaClient.isAppActivatedLite2(debug, accessor);
    }
}
