// Stand-in for the authenticator SDK's session (the authenticator service is not in this build).
// Only what AlvoVik.CheckScanHandler reads.
package AlvoVik;

import lorvavia.impl.PlatformPreferences;

public class ApiSession {
    public final IPlatformAccessor platform;
    public final ContractStateHost fileStore;
    public final PlatformPreferences storage;
    /** The authenticator server's management address. */
    public final String mgmtUrl;

    public ApiSession(IPlatformAccessor platform, ContractStateHost fileStore, PlatformPreferences storage, String mgmtUrl) {
        this.platform = platform;
        this.fileStore = fileStore;
        this.storage = storage;
        this.mgmtUrl = mgmtUrl;
    }
}
