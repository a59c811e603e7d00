package webdriver;

/**
 * How a web app is hosted: loaded from the REST web-app links or served through the iServer
 * (socket) connection, and which extras it needs (SSO token, JS injections, account chooser,
 * hidden container until loaded, "ready" message before it is shown).
 */
public enum WebAppType {
    IServer(true, false, false, false, false, false),
    IServer_SSO_JSI(true, true, true, false, false, false),
    IServer_AccountSupport_SSO(true, true, false, true, false, false),
    IServer_AccountSupport_SSO_JSI(true, true, true, true, false, false),
    RestApi(false, false, false, false, false, false),
    RestApi_JSI(false, false, true, false, false, false),
    RestApi_SSO(false, true, false, false, false, false),
    RestApi_SSO_JSI(false, true, true, false, false, false),
    RestApi_HideContainer(false, false, false, false, true, false),
    RestApi_SSO_HideContainer(false, true, false, false, true, false),
    RestApi_READYMSG(false, false, true, false, false, true);

    private final boolean m_iServerInteraction;
    private final boolean m_needSSOToken;
    private final boolean m_needJSInjections;
    private final boolean m_supportAccountChooser;
    private final boolean m_hideContainerBeforeWebappLoaded;
    private final boolean m_showOnReadyMessage;

    WebAppType(boolean iServerInteraction, boolean needSSOToken, boolean needJSInjections,
               boolean supportAccountChooser, boolean hideContainerBeforeWebappLoaded, boolean showOnReadyMessage) {
        m_iServerInteraction = iServerInteraction;
        m_needSSOToken = needSSOToken;
        m_needJSInjections = needJSInjections;
        m_supportAccountChooser = supportAccountChooser;
        m_hideContainerBeforeWebappLoaded = hideContainerBeforeWebappLoaded;
        m_showOnReadyMessage = showOnReadyMessage;
    }

    /** The page talks to the server through the socket (handshake, commands). */
    public boolean iServerInteraction() { return m_iServerInteraction; }

    /** The page is opened with SSO parameters. */
    public boolean needSSOToken() { return m_needSSOToken; }

    /** The native bridge script is injected into the page. */
    public boolean needJSInjections() { return m_needJSInjections; }

    /** The page follows the account chooser of the host. */
    public boolean supportAccountChooser() { return m_supportAccountChooser; }

    /** The content stays hidden until the page has loaded. */
    public boolean hideContainerBeforeWebappLoaded() { return m_hideContainerBeforeWebappLoaded; }

    /** The page is shown only once it has sent its "ready" message. */
    public boolean showOnReadyMessage() { return m_showOnReadyMessage; }
}
