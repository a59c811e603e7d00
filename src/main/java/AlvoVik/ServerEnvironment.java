package AlvoVik;

/**
 * The authenticator server the client talks to (app.lorvavia.LorvaViaModel.getServerEnvironment
 * chooses it from the build settings and the country).
 */
public enum ServerEnvironment {
    PROD,
    HK,
    HANDYKEY,
    HANDYKEY_HK,
    QA,
    INTERNAL,
    CN,
    LOCAL_DEV
}
