/*
 * Keeps a session's server-granted feature set as bit positions in one BigInteger and answers
 * feature questions from it. setFeaturesFromString fills the bits from the logon string and marks
 * them loaded. enableFeature and disableFeature flip single bits, and resetFeatures returns to
 * zero and unloaded; the load and reset paths then broadcast featuresLoaded to the registered
 * LoginStateListeners. Queries test a FeatureBit position through hasFeature, often passing the
 * result into a static SimulationState switch or combining it with build, session and
 * configuration checks. The FeatureBit constants, the override fields and the switches are static
 * and shared by all instances, while the bits, the loaded flag and the listener list belong to
 * each instance.
 */
package control;

import AlvoVik.IPlatformAccessor;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.AppServices;
import app.lorvavia.LorvaViaModel;
import app.shared.persistent.AppConfig;
import api.LinkItem;
import api.LinkType;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import text.CoreUtils;
import utils.AppContextFacade;
import utils.DebugSettings;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.SimulationState;
import utils.UrlEncoder;
import version.Constants;
import webdriver.RestWebAppType;

/**
 * Per-instance state is the feature bits, the loaded flag, the transaction id and the listener
 * list. Everything else the queries read, including the seven override fields and every switch, is
 * static, so a change made through one instance is seen by all of them.
 */
public class AllowedFeatures {
    /**
     * Bit n is set when the feature with position n is granted; for example a value of 5 (binary
     * 101) grants hotBackup (bit 0) and allowHalted (bit 2). BigInteger is immutable, so every
     * change assigns a new value, and volatile makes that new reference visible to other threads
     * as a whole.
     */
    public volatile BigInteger featureBits = BigInteger.ZERO;
    /**
     * Each FeatureBit pairs a position in featureBits with the name that enableFeature and
     * disableFeature write to the log. Positions are not contiguous (6, 9, 23 and others have no
     * constant here) and declaration order carries no meaning. A non-negative decimal logon string
     * is parsed as a long and so can set only bits 0 to 62, which means constants from
     * allowAsyncPresets (63) upward arrive only through the encoded form.
     */
    public static final FeatureBit hotBackup = new FeatureBit(0, "HOT_BACKUP");
    public static final FeatureBit readOnlyAccess = new FeatureBit(1, "READ_ONLY_ACCESS");
    public static final FeatureBit allowHalted = new FeatureBit(2, "ALLOW_HALTED");
    public static final FeatureBit allowCloud = new FeatureBit(3, "ALLOW_CLOUD");
    public static final FeatureBit allowSocketDropOnInactivity = new FeatureBit(4, "ALLOW_SOCKET_DROP_ON_INACTIVITY");
    public static final FeatureBit allowMobileTradingAssistant = new FeatureBit(5, "ALLOW_MOBILE_TRADING_ASSISTANT");
    public static final FeatureBit blankFlag = new FeatureBit(7, "");
    public static final FeatureBit allowStudyConfig = new FeatureBit(8, "ALLOW_STUDY_CONFIG");
    public static final FeatureBit allowShowLastKnownQuote = new FeatureBit(10, "ALLOW_SHOW_LAST_KNOWN_QUOTE");
    public static final FeatureBit allowFxPrecision = new FeatureBit(11, "ALLOW_FX_PRECISION");
    public static final FeatureBit allowPdf = new FeatureBit(12, "ALLOW_PDF");
    public static final FeatureBit allowAccountDailyPnl = new FeatureBit(13, "ALLOW_ACCOUNT_DAILY_PNL");
    public static final FeatureBit allowRealtimeCharts = new FeatureBit(14, "ALLOW_REALTIME_CHARTS");
    public static final FeatureBit allowCheckMargin = new FeatureBit(15, "ALLOW_CHECK_MARGIN");
    public static final FeatureBit allowResearch = new FeatureBit(16, "ALLOW_RESEARCH");
    public static final FeatureBit allowSha1ReadOnly = new FeatureBit(17, "ALLOW_SHA1_READ_ONLY");
    public static final FeatureBit allowFyi = new FeatureBit(18, "ALLOW_FYI");
    public static final FeatureBit allowAutoDelayed = new FeatureBit(19, "ALLOW_AUTO_DELAYED");
    public static final FeatureBit allowRepeatableCushionAlerts = new FeatureBit(20, "ALLOW_REPEATABLE_CUSHION_ALERTS");
    public static final FeatureBit allowFxPreciseOrders = new FeatureBit(21, "ALLOW_FX_PRECISE_ORDERS");
    public static final FeatureBit allowContractPnl = new FeatureBit(22, "ALLOW_CONTRACT_PNL");
    public static final FeatureBit allowPartitionPortfolio = new FeatureBit(24, "ALLOW_PARTITION_PORTFOLIO");
    public static final FeatureBit applicant = new FeatureBit(25, "APPLICANT");
    public static final FeatureBit orderAnyMd = new FeatureBit(26, "ORDANYMD");
    public static final FeatureBit allowRo = new FeatureBit(27, "ALLOW_RO");
    public static final FeatureBit mdFinishApp = new FeatureBit(28, "MD_FINISHAPP");
    public static final FeatureBit allowComboPositions = new FeatureBit(30, "ALLOW_COMBO_POSITIONS");
    public static final FeatureBit allowFa = new FeatureBit(33, "ALLOW_FA");
    public static final FeatureBit allowCloseAll = new FeatureBit(34, "ALLOW_CLOSEALL");
    public static final FeatureBit allowSevenDaysTrades = new FeatureBit(35, "ALLOW_SEVEN_DAYS_TRADES");
    public static final FeatureBit allowFuturesDisambiguation = new FeatureBit(36, "ALLOW_FUTURES_DISAMBIGUATION");
    public static final FeatureBit allowRollingPnl = new FeatureBit(37, "ALLOW_ROLLING_PNL");
    public static final FeatureBit allowIbbot = new FeatureBit(38, "ALLOW_IBBOT");
    public static final FeatureBit allowOrderPresets = new FeatureBit(39, "ALLOW_ORDER_PRESETS");
    public static final FeatureBit allowShowExchanges = new FeatureBit(41, "ALLOW_SHOW_EXCHANGES");
    public static final FeatureBit allowRatingSolicitation = new FeatureBit(43, "ALLOW_RATING_SOLICITATION");
    public static final FeatureBit allowSearchByCompanyName = new FeatureBit(44, "ALLOW_SEARCH_BY_COMPANY_NAME");
    public static final FeatureBit allowAttachToWorkingOrder = new FeatureBit(45, "ALLOW_ATTACH_TO_WORKING_ORDER");
    public static final FeatureBit allowFopChainCombo = new FeatureBit(47, "ALLOW_FOP_CHAIN_COMBO");
    public static final FeatureBit allowNightly = new FeatureBit(49, "ALLOW_NIGHTLY");
    public static final FeatureBit allowOnDemandAccountList = new FeatureBit(50, "ALLOW_ON_DEMAND_ACCOUNT_LIST");
    public static final FeatureBit allowBetterComboUi = new FeatureBit(52, "ALLOW_BETTER_COMBO_UI");
    public static final FeatureBit allowMobileTelemetry = new FeatureBit(53, "ALLOW_MOBILE_TELEMETRY");
    public static final FeatureBit allowBondTrading = new FeatureBit(54, "ALLOW_BOND_TRADING");
    public static final FeatureBit allowTradingSettings = new FeatureBit(56, "ALLOW_TRADING_SETTINGS");
    public static final FeatureBit allowIbotFeedback = new FeatureBit(57, "ALLOW_IBOT_FEEDBACK");
    public static final FeatureBit allowTradeLaunchpad = new FeatureBit(58, "ALLOW_TRADE_LAUNCHPAD");
    public static final FeatureBit allowCalendar = new FeatureBit(59, "ALLOW_CALENDAR");
    public static final FeatureBit allowMobileDecisionMaker = new FeatureBit(60,"ALLOW_MOBILE_DECISION_MAKER");
    public static final FeatureBit allowPermissionInfo = new FeatureBit(61,"ALLOW_PERMISSION_INFO");
    public static final FeatureBit allowCcpWatchlist = new FeatureBit(62,"ALLOW_CCP_WATCHLIST");
    public static final FeatureBit allowAsyncPresets = new FeatureBit(63,"ALLOW_ASYNC_PRESETS");
    public static final FeatureBit allowPositionContext = new FeatureBit(64, "ALLOW_POSITION_CONTEXT");
    public static final FeatureBit allowCcpScanners = new FeatureBit(65,"ALLOW_CCP_SCANNERS");
    public static final FeatureBit allowFxConversion = new FeatureBit(66, "ALLOW_FX_CONVERSION");
    public static final FeatureBit disableOptionExercise = new FeatureBit(68, "DISABLE_OPTION_EXERCISE");
    public static final FeatureBit allowServerSorting = new FeatureBit(69, "ALLOW_SERVER_SORTING");
    public static final FeatureBit showGfisAttribution = new FeatureBit(71, "SHOW_GFIS_ATTRIBUTION");
    public static final FeatureBit liteUser = new FeatureBit(72, "LITE_USER");
    public static final FeatureBit showWebNews = new FeatureBit(73, "SHOW_WEB_NEWS");
    public static final FeatureBit alwaysWarn = new FeatureBit(75, "ALWAYS_WARN");
    public static final FeatureBit showTaxoptWeb = new FeatureBit(76, "SHOW_TAXOPT_WEB");
    public static final FeatureBit allowPostTrade = new FeatureBit(77, "ALLOW_POST_TRADE");
    public static final FeatureBit allowTypeAhead = new FeatureBit(78, "ALLOW_TYPE_AHEAD");
    public static final FeatureBit allowCqe = new FeatureBit(81, "ALLOW_CQE");
    /**
     * allowDebugPnl (80) is declared after allowCqe (81); only the numbers matter.
     * isPnlComputationEnabled reads this bit through the "Pnl Computation" switch.
     */
    public static final FeatureBit allowDebugPnl = new FeatureBit(80, "ALLOW_DEBUG_PNL");
    public static final FeatureBit showImpactDashboard = new FeatureBit(84, "SHOW_IMPACT_DASHBOARD");
    /**
     * allowOptionRoll (82) is also out of numeric order, following showImpactDashboard (84); no
     * constant here takes position 83.
     */
    public static final FeatureBit allowOptionRoll = new FeatureBit(82, "ALLOW_OPTION_ROLL");
    public static final FeatureBit allowPhysdel = new FeatureBit(85, "ALLOW_PHYSDEL");
    public static final FeatureBit hasIaPartition = new FeatureBit(87, "HAS_IA_PARTITION");
    public static final FeatureBit allowCrypto = new FeatureBit(88, "ALLOW_CRYPTO");
    public static final FeatureBit allowImpactGlobal = new FeatureBit(91, "ALLOW_IMPACT_GLOBAL");
    public static final FeatureBit allowFinancialLens = new FeatureBit(92, "ALLOW_FINANCIAL_LENS");
    public static final FeatureBit allowUnicodeContractSearch = new FeatureBit(93, "ALLOW_UNICODE_CONTRACT_SEARCH");
    public static final FeatureBit contractDetailsTabs = new FeatureBit(94, "CONTRACT_DETAILS_TABS");
    public static final FeatureBit allowEventContracts = new FeatureBit(95, "ALLOW_EVENT_CONTRACTS");
    public static final FeatureBit allowEuCostReport = new FeatureBit(96, "ALLOW_EU_COST_REPORT");
    public static final FeatureBit allowCryptoPlus = new FeatureBit(98, "ALLOW_CRYPTO_PLUS");
    public static final FeatureBit allowOpenPlusPend = new FeatureBit(99, "ALLOW_OPEN_PLUS_PEND");
    public static final FeatureBit allowListClarificationOrigins = new FeatureBit(104, "ALLOW_LIST_CLARIFICATION_ORIGINS");
    public static final FeatureBit forecastTraderSideBySide = new FeatureBit(105, "FORECASTTRADER_SIDE_BY_SIDE");
    // Features read by name from the same feature set (bits after the last one above).
    public static final FeatureBit allowStrategyGrouping = new FeatureBit(106, "ALLOW_STRATEGY_GROUPING");
    public static final FeatureBit restrictedQuotes = new FeatureBit(107, "RESTRICTED_QUOTES");
    public static final FeatureBit omnibus = new FeatureBit(108, "OMNIBUS_ACCOUNT");
    public static final FeatureBit disableReconnect = new FeatureBit(109, "DISABLE_RECONNECT");
    public static final FeatureBit allowCollapsibleToolbar = new FeatureBit(110, "ALLOW_COLLAPSIBLE_TOOLBAR");
    public static final FeatureBit allowCachedActions = new FeatureBit(111, "ALLOW_CACHED_ACTIONS");
    public static final FeatureBit disableAlraFen = new FeatureBit(112, "DISABLE_ALRAFEN");
    public static final FeatureBit allowSettings = new FeatureBit(113, "ALLOW_SETTINGS");
    public static final FeatureBit optionsCapabilitiesCheck = new FeatureBit(114, "OPTIONS_CAPABILITIES_CHECK");
    public static final FeatureBit impactEntitlement = new FeatureBit(115, "IMPACT_ENTITLEMENT");
    public static final FeatureBit allowIaAd = new FeatureBit(116, "ALLOW_IA_AD");
    public static final FeatureBit allowOptionsTrading = new FeatureBit(117, "ALLOW_OPTIONS_TRADING");
    public static final FeatureBit userVerified = new FeatureBit(118, "USER_VERIFIED");
    public static final FeatureBit extendedPositionFields = new FeatureBit(119, "EXTENDED_POSITION_FIELDS");
    public static final FeatureBit extendedPnlFields = new FeatureBit(120, "EXTENDED_PNL_FIELDS");
    public static final FeatureBit feedback = new FeatureBit(121, "FEEDBACK");
    public static final FeatureBit restrictFxPreciseOrders = new FeatureBit(122, "RESTRICT_FX_PRECISE_ORDERS");
    public static final FeatureBit disableExpressLogin = new FeatureBit(123, "DISABLE_EXPRESS_LOGIN");
    public static final FeatureBit smsAuthRequired = new FeatureBit(124, "SMS_AUTH_REQUIRED");
    public static final FeatureBit dsaViaSms = new FeatureBit(125, "DSA_VIA_SMS");
    public static final FeatureBit ssoSupported = new FeatureBit(126, "SSO_SUPPORTED");
    public static final FeatureBit disableWhiteLabelLogo = new FeatureBit(127, "DISABLE_WHITE_LABEL_LOGO");
    public static final FeatureBit processingQueuedResponses = new FeatureBit(128, "PROCESSING_QUEUED_RESPONSES");
    public static final FeatureBit blockFeatureRequests = new FeatureBit(129, "BLOCK_FEATURE_REQUESTS");
    public static final FeatureBit taxLots = new FeatureBit(130, "TAX_LOTS");
    /**
     * resetFeatures assigns this shared zero and isEnabled() compares against it. Sharing one
     * reference across instances causes no crosstalk, because setBit and clearBit in enableFeature
     * and disableFeature return new values instead of changing this one.
     */
    public static final BigInteger noFeatures = BigInteger.ZERO;
    static {
        // BigInteger is immutable: the result is discarded and noFeatures stays zero
        noFeatures.setBit(hotBackup.getBit());
    }

    /**
     * Set to true by setFeaturesFromString only after featureBits is assigned, and back to false
     * by resetFeatures; enableFeature and disableFeature leave it alone. It is the value handed to
     * each listener, and many readiness methods below return it or its negation unchanged.
     */
    public boolean featuresLoaded;
    /**
     * Static, so shared by all instances; this class only reads it, in isInitialized, and never
     * sets it.
     */
    public static AtomicBoolean initialized = new AtomicBoolean();
    /**
     * The override fields are three-state: null means no override, and a set value replaces the
     * feature bit in the matching isXEnabled method. Each setter stores a non-null value and no
     * method of this class resets one to null. The plain getters such as
     * getRatingSolicitationOverride read null as false instead of falling back to the bit.
     */
    public static Boolean ratingSolicitationOverride = null;
    public static Boolean showExchangesOverride = null;
    public static Boolean partitionPortfolioOverride = null;
    public static Boolean closeAllOverride = null;
    public static Boolean orderPresetsOverride = null;
    public static Boolean attachToWorkingOrderOverride = null;
    public static Boolean searchByCompanyNameOverride = null;

    /**
     * Each switch is built from a label and, for some, a Boolean or a SimulationState subclass.
     * Most queries below pass a computed boolean into isEnabled, either the constant true or a
     * value derived from the feature bits. All switches are static, so every instance consults the
     * same ones.
     */
    public static final SimulationState fyiSetting = new SimulationState("FYI");
    public static final SimulationState ibotShortcutsSetting = new SimulationState("IBot shortcuts");
    public static final SimulationState performanceDetailsSetting = new SimulationState("Performance Details", Boolean.TRUE);
    public static final SimulationState tradeLaunchpadSetting = new SimulationState("Trade Launchpad");
    public static final SimulationState lorvaViaUserSessionSetting = new SimulationState("LorvaVia-EnableUserViaSessionId");
    public static final SimulationState lorvaViaDebitCardSetting = new SimulationState.UnsetSimulation("LorvaVia-DebitCard");
    public static final SimulationState lorvaViaDirectDebitSetting = new SimulationState("LorvaVia-DirectDebit");
    public static final SimulationState lorvaViaDepositCheckSetting = new SimulationState("LorvaVia-DepositCheck");
    public static final SimulationState chartTraderSetting = new SimulationState("ChartTrader", Boolean.TRUE);
    public static final SimulationState standaloneChartTraderSetting = new SimulationState("StandaloneChartTrader");
    public static final SimulationState disableOptionExerciseSetting = new SimulationState("Disable Option Exercise");
    public static final SimulationState enforceOatsAccountsSetting = new SimulationState("Enforce OATS accounts");
    public static final SimulationState decisionMakerSetting = new SimulationState("Decision maker");
    public static final SimulationState positionAggregationContextSetting = new SimulationState("Position aggregation context");
    public static final SimulationState showPositionAggregationContextSetting = new SimulationState.AlwaysOffSimulation("Show position aggregation context");
    public static final SimulationState showPositionValuesBaseCurrencySetting = new SimulationState("Show position values in base currency");
    public static final SimulationState priceAlgoAttributeSetting = new SimulationState("Price Algo Attribute", Boolean.TRUE);
    public static final SimulationState allowFxConversionSetting = new SimulationState("Allow FX Conversion");
    public static final SimulationState ccpScannersSetting = new SimulationState("CCP Scanners");
    public static final SimulationState portfolioServerSortingSetting = new SimulationState("Portfolio server sorting enabled.");
    public static final SimulationState themeInversionSetting = new SimulationState("ThemeInversion");
    public static final SimulationState forceNightlyReuters2Setting = new SimulationState.AlwaysOffSimulation("Force send env=nightly in Reuters2 URL");
    public static final SimulationState privacyModeSetting = new SimulationState("Allow privacy mode functionality in the app");
    public static final SimulationState showGfisAttributionSetting = new SimulationState("Show GFIS attribution");
    public static final SimulationState manualOrderTimeSetting = new SimulationState("Allow manual order time ");
    public static final SimulationState allowLiteUserSetting = new SimulationState("Allow lite user ");
    public static final SimulationState liteUserSetting = new SimulationState("Lite user");
    public static final SimulationState homepageConfigSetting = new SimulationState("Homepage config screen");
    public static final SimulationState fractionalSizeSubmissionSetting = new SimulationState("Fractional Size Submission");
    public static final SimulationState cashQtyModeSetting = new SimulationState("Cash QTY mode(Cash QTY)");
    public static final SimulationState simplifiedOrderEntrySetting = new SimulationState("Simplified Order Entry");
    public static final SimulationState keyProfileWebSectionSetting = new SimulationState("Key profile web section in contract details for FUND sec type");
    public static final SimulationState enhancedOrderPreviewCashSetting = new SimulationState("Enhanced order Preview for Cash Accounts");
    public static final SimulationState taxOptimizerWebappSetting = new SimulationState.OverridableSimulation("Tax optimizer webapp");
    public static final SimulationState postTradeExperienceSetting = new SimulationState("Post Trade Experience");
    public static final SimulationState exitStrategyToolSetting = new SimulationState("Exit Strategy tool");
    public static final SimulationState postTradeExperienceWebappSetting = new SimulationState.EngineSimulation("Post Trade Experience webapp");
    public static final SimulationState allowLoggingCookiesSetting = new SimulationState.EngineSimulation("Allow logging cookies");
    public static final SimulationState typeAheadSearchSetting = new SimulationState("Type Ahead Search");
    public static final SimulationState socketDropTimeSetting = new SimulationState.EngineSimulation("Allow IServer to report socket drop-time");
    public static final SimulationState alwaysWarningSensitiveSetting = new SimulationState("Always warning about sensitive actions");
    public static final SimulationState pnlComputationSetting = new SimulationState("Pnl Computation");
    public static final SimulationState trailStopLimitSetting = new SimulationState("Allow Trail Stop Limit");
    public static final SimulationState suspendedSessionResumeSetting  = new SimulationState("Suspended Session Resume Support(Hot Reconnect)");
    public static final SimulationState optionRollSetting  = new SimulationState("Allow option roll");
    public static final SimulationState cnBuildSetting = new SimulationState("CN Build", Boolean.FALSE);
    public static final SimulationState fullPortfolioSetting = new SimulationState.AlwaysOffSimulation("Allow full portfolio");
    public static final SimulationState exLiqAnnotationSetting = new SimulationState("Allow ExLiq Annotation");
    public static final SimulationState gstatMaintenanceSetting = new SimulationState("Allow GStat Maintenance.");
    public static final SimulationState showTwsReferFriendSetting = new SimulationState("Show TWS / Refer a Friend UI");
    public static final SimulationState showImpactReferFriendSetting = new SimulationState("Show Impact / Refer a Friend UI");
    public static final SimulationState impactSwapOrderSetting = new SimulationState("Allow Impact Swap Order");
    public static final SimulationState asyncToastSetting = new SimulationState("Allow Async Toast display");
    public static final SimulationState newNavMenuBadgeSetting = new SimulationState.AlwaysOffSimulation("Show new nav menu badge for all menu items");
    public static final SimulationState solvaLixWebappSetting = new SimulationState("Allow SolvaLix webapp for aTWS");
    public static final SimulationState physicalDeliverySetting = new SimulationState("PhysicalDelivery");
    public static final SimulationState checkUserApplicationStatusSetting = new SimulationState.DefaultSimulation("Check user application status");
    public static final SimulationState hasIaPartitionSetting = new SimulationState("Has IA Partition");
    public static final SimulationState debugWebappUrlSetting = new SimulationState.EngineSimulation("Debug Webapp URL");
    public static final SimulationState advancedScannerSetting = new SimulationState.EngineSimulation("Allow Advanced scanner");
    public static final SimulationState cqeHttpPostSetting = new SimulationState("CQE HTTP Post requests");
    public static final SimulationState showFundsOnHoldSetting = new SimulationState("Show funds on hold");
    public static final SimulationState allowIbalgoSetting = new SimulationState("Allow IBALGO");
    public static final SimulationState tradingViewChartSetting = new SimulationState("Trading View Chart");
    public static final SimulationState interactiveAdvisorsSetting = new SimulationState("Allow Interactive Advisors");
    public static final SimulationState readonlyPartitionSetting = new SimulationState("Allow Readonly Partition");
    public static final SimulationState hotNewsSetting = new SimulationState("Allow hot news.");
    public static final SimulationState impactSettingMigrationSetting = new SimulationState.AndSimulation("Allow Impact setting migration");
    public static final SimulationState accountRegAutoApprovalSetting =  new SimulationState("Allow Account Reg Auto Approval");
    public static final SimulationState marginInfoSetting = new SimulationState("Allow margin info");
    public static final SimulationState ssoFaqSetting = new SimulationState("Allow SSO support for FAQ pages");
    public static final SimulationState hideAllContractsSetting = new SimulationState.EngineSimulation("Hide All Contracts in partition portfolio");
    public static final SimulationState tradingPermissionsSetting = new SimulationState("Trading permissions");
    public static final SimulationState cryptoSetting = new SimulationState("Crypto");
    public static final SimulationState impactGlobalSetting = new SimulationState.ConditionalOnSimulation("Impact Global");
    public static final SimulationState transactionsWebAppTabSetting = new SimulationState("Transactions web app tab");
    public static final SimulationState socialMediaSharingSetting = new SimulationState("Social media sharing");
    public static final SimulationState solvaLixExploreSetting = new SimulationState.EngineSimulation("Fin Lens section in UI for Explore screen");
    public static final SimulationState impactCyneFenSetting = new SimulationState.GatedSimulation("Impact carbon offsets support");
    public static final SimulationState descriptionSectionSetting = new SimulationState("Description section instead of profile");
    public static final SimulationState multipleExternalHolderSetting = new SimulationState("Allow multiple external holder support");
    public static final SimulationState dividendHistorySetting = new SimulationState.DefaultSimulation("Allow Dividend History screen.");
    public static final SimulationState contractDetails4Setting = new SimulationState("Allow contract details 4");
    public static final SimulationState monolithWebappSetting = new SimulationState.DefaultSimulation("Allow monolith webapp for Impact/GT/HSBC");
    public static final SimulationState promoPushSetting = new SimulationState.OrSimulation("Allow Promo Push messages");
    public static final SimulationState eventTradingContractsSetting = new SimulationState("Allow Event Trading contracts");
    public static final SimulationState tortaRexSetting = new SimulationState("Allow Option Wizard");
    public static final SimulationState comboNewsSetting = new SimulationState("Allow news for Combo contracts");
    public static final SimulationState optionsDalbeDexSetting = new SimulationState("Allow settings screen for options chain");
    public static final SimulationState unicodeContractNowSetting = new SimulationState("Allow unicode characters for contract now");
    public static final SimulationState cryptoPlusSetting = new SimulationState("Crypto+");
    public static final SimulationState tortaRexExploreSetting = new SimulationState("Support Option Wizard on Explore Page in Impact app");
    public static final SimulationState optionsPromoWebappSetting = new SimulationState("Allow options trading permissions promo webapp in Impact/GT");
    public static final SimulationState ratingWizardWebappSetting = new SimulationState("Allow show rating wizard webapp");
    public static final SimulationState discoverToolSetting = new SimulationState("Allow Discover tool");
    public static final SimulationState etfScannersSetting = new SimulationState.EngineSimulation("Allow Scanners on ETF at Search screen.");
    public static final SimulationState topVolumeOptionsSetting = new SimulationState("Allow Top Volume Options (most active Options) list to be shown at Search screen opened for Option search.");
    public static final SimulationState slideupPerformanceSetting = new SimulationState("Allow SLIDEUP Performance Details");
    public static final SimulationState biometricSimulationSetting = new SimulationState("Biometric Simulation");
    public static final SimulationState contractDetailsPagingSetting = new SimulationState.EngineSimulation("Contract details paging");
    public static final SimulationState uarProcessingSetting = new SimulationState("Allow UAR processing for links requests");
    public static final SimulationState qd4FutSpreadsSetting = new SimulationState("Allow QD4 Fut Spreads");
    public static final SimulationState news3WebappSetting = new SimulationState("Allow news3 webapp");
    public static final SimulationState fullScreenTradeLaunchpadSetting = new SimulationState("Allow aTWS full-screen Trade Launchpad");
    public static final SimulationState preferredAccountSetting = new SimulationState("Allow preferred account functionality");
    public static final SimulationState stockScannersSetting = new SimulationState("Stock Scanners");
    public static final SimulationState euCostReportSimulationSetting = new SimulationState.AlwaysOffSimulation("IBKR Eu Cost Report simulation");
    public static final SimulationState ignoreFxPortfolioSetting = new SimulationState("Ignore FX Portfolio property of account selector");
    public static final SimulationState accountMenuSetting = new SimulationState("Allow Account Menu");
    public static final SimulationState valdaZoWebappSetting = new SimulationState("Allow Option Analysis webapp");
    public static final SimulationState orderConditionsSetting = new SimulationState.OverridableSimulation("Order Conditions");
    public static final SimulationState showFaqMenuSetting = new SimulationState("Allow Show FAQ menu item for WB builds");
    public static final SimulationState oneCancelsAllSetting = new SimulationState("Allow One-Cancels-All");
    public static final SimulationState oneCancelsAllMktDataSetting = new SimulationState("Allow One-Cancels-All mkt data display");
    public static final SimulationState tradesV2Setting = new SimulationState("Allow Trades V2 (unlimited trades)");
    public static final SimulationState tradesV2SixtyDaysSetting = new SimulationState("Allow Trades V2 (unlimited trades) 60 days date range");
    public static final SimulationState tradesV2NinetyDaysSetting = new SimulationState("Allow Trades V2 (unlimited trades) 90 days date range");
    public static final SimulationState spreadsWebappSelectorSetting = new SimulationState.OverridableSimulation("Allow Spreads webapp as contract selector");
    public static final SimulationState chartTimeZoneSetting = new SimulationState("Allow chart time zone setting");
    public static final SimulationState tradePushAdSetting = new SimulationState("Allow Trade push notifications advertisement");
    public static final SimulationState inAppTradePushSetting = new SimulationState.EngineSimulation("Allow In-app Trade push notifications");
    public static final SimulationState inAppTradePushPaperSetting = new SimulationState.ConditionalOnSimulation("Allow In-app Trade push notifications for paper accounts");
    public static final SimulationState overnightPlusDaySetting = new SimulationState("Allow Overnight Plus Day");
    public static final SimulationState selvetroSetting = new SimulationState.AlwaysOffSimulation("Allow Selvetro");
    public static final SimulationState forecastTraderSideBySideSetting = new SimulationState("Support ForecastTrader side-by-side");

    /**
     * Static queries that pass true into a switch depend only on that switch and never on a
     * session's bits, which is why they need no instance and give answers before features load.
     */
    public static boolean isNews3Enabled() { return news3WebappSetting.isEnabled(true); }
    public static void forceSearchByCompanyName() { searchByCompanyNameOverride = true; }
    public static boolean isOneCancelsAllEnabled() { return oneCancelsAllSetting.isEnabled(true); }
    public static boolean isOneCancelsAllMktDataEnabled() { return oneCancelsAllMktDataSetting.isEnabled(true); }
    public static boolean isExLiqAnnotationEnabled() { return exLiqAnnotationSetting.isEnabled(true); }
    public static boolean isAccountRegAllowed() { return isMultiOrImpact(); }
    /**
     * Both the "Trading View Chart" switch and the AppServices check must agree; the AppServices
     * call is skipped when the switch reports false.
     */
    public static boolean isTradingViewChartAllowed() { return tradingViewChartSetting.isEnabled(true) && !AppServices.getInstance().isTradingViewDisabled(); }
    public static boolean isNotImpactBuild() { return !isImpactBuild(); }
    public static boolean isNotImpactPlatform() { return !isImpactBuild(); }
    /**
     * On non-mobile builds the first group is true without calling isCesRatingEnabled, so that
     * link lookup and its setFailedState call happen only on mobile builds. Every build still
     * needs an active, connected desktop session.
     */
    public static boolean isPlatformFeatureEnabled() { return ( !Control.isMobileBuild() || isCesRatingEnabled() ) && isDesktopSessionActive(); }
    /**
     * All three must hold: platform debug on in DebugSettings, Control allowing the full platform,
     * and an active connected session; evaluation stops at the first false.
     */
    public static boolean isFullPlatformEnabled() { return DebugSettings.getInstance().isPlatformDebugEnabled() && Control.getInstance().isFullPlatformAllowed() && isDesktopSessionActive(); }
    /**
     * Uses isActive on the "CN Build" switch, which takes no argument, unlike the isEnabled calls
     * elsewhere.
     */
    public static boolean isCnBuild() { return cnBuildSetting.isActive(); }
    public static boolean isImpactOnly() { return isImpactBuild(); }
    /**
     * True exactly for non-mobile builds, the same test isMultiOrImpact starts with.
     */
    public static boolean isNotMultiAccount() { return !Control.isMobileBuild(); }
    public static boolean isImpactAccount() { return isImpactBuild(); }
    public static boolean isPerformanceDetailsEnabled() { return performanceDetailsSetting.isEnabled(true); }
    public static void setAttachToWorkingOrderOverride(boolean flag) { attachToWorkingOrderOverride = flag; }
    public static boolean isGstatMaintenanceEnabled() { return gstatMaintenanceSetting.isEnabled(true); }
    public static boolean isPreferredAccountEnabled() { return preferredAccountSetting.isEnabled(true); }
    public static boolean isPromoPushEnabled() { return promoPushSetting.isEnabled(true); }
    public static void setPartitionPortfolioOverride(boolean flag) { partitionPortfolioOverride = flag; }
    /**
     * This reads false while unset and leaves the field unset, so isPartitionPortfolioEnabled
     * still falls back to the allowPartitionPortfolio bit.
     */
    public static boolean getPartitionPortfolioOverride() {
        return partitionPortfolioOverride == null ? false : partitionPortfolioOverride;
    }

    public static boolean isReadonlyPartitionEnabled() { return readonlyPartitionSetting.isEnabled(true); }
    public static void setRatingSolicitationOverride(boolean flag) { ratingSolicitationOverride = flag; }
    /**
     * Combines the build check with the third-party login flag from AppConfig; the config flag is
     * read only for impact builds.
     */
    public static boolean isImpactMigrationEnabled() { return isImpactBuild() && AppConfig.instance.getThirdPartyLogin(); }
    public static boolean getRatingSolicitationOverride() { return ratingSolicitationOverride == null ? false : ratingSolicitationOverride; }
    public static boolean isAccountRegAutoApprovalEnabled() { return accountRegAutoApprovalSetting.isEnabled(true); }
    public static void setShowExchangesOverride(boolean flag) { showExchangesOverride = flag; }
    public static boolean getShowExchangesOverride() { return showExchangesOverride == null ? false : showExchangesOverride; }
    /**
     * Needs both a non-CN build and a non-internal build. The LorvaVia debit-card, deposit-check
     * and direct-debit checks each begin with it.
     */
    public static boolean isStandardBuild() { return !isCnBuild() && !isInternalBuild(); }
    public static boolean isAccountRegEnabled() { return isMultiOrImpact(); }
    /**
     * The LorvaVia client query runs only after isStandardBuild returns true, because && skips the
     * right side; the client's answer is what the debit-card switch receives.
     */
    public static boolean isLorvaViaDebitCardAllowed(boolean locale, IPlatformAccessor accessor) { return isStandardBuild() && lorvaViaDebitCardSetting.isEnabled(AlvoVik.LorvaViaClient.hasAssociatedDebitCard(locale, accessor)); }
    /**
     * Since && binds tighter than ||, this reads as internal build AND (the fixed literal
     * comparison OR (simulation enabled AND non-standard mode)). isImpactBuild and
     * isInternalOnlyBuild build on it.
     */
    public static boolean isNonStandardBuild() { return isInternalBuild() && (MessageUtils.equalsIgnoreCaseSafe("TRUE", "TRUE") || DebugSettings.getInstance().isSimulationEnabled() && AppContextFacade.isNonStandardMode()); }
    public static boolean isLorvaViaDepositCheckAllowed(boolean locale, IPlatformAccessor accessor) { return isStandardBuild() && lorvaViaDepositCheckSetting.isEnabled(AlvoVik.LorvaViaClient.isCheckScanEnabled2(locale, accessor)); }
    /**
     * Looks up the cached link for the CES and rating web app. A missing link or an empty resolved
     * URL gives false; otherwise the result is what setFailedState returns on that link, so each
     * call that gets that far also invokes setFailedState.
     */
    public static boolean isCesRatingEnabled() {
        LinkItem cesRatingLink = LinksCacheManager.getInstance().getLink(LinkType.forRestType(RestWebAppType.CES_and_RATING2));
        return cesRatingLink != null && CoreUtils.isNotEmpty(cesRatingLink.getResolvedUrl()) && cesRatingLink.setFailedState();
    }
    public static boolean isAccountMenuEnabled() { return accountMenuSetting.isEnabled(true); }
    public static boolean isLorvaViaDirectDebitAllowed(boolean locale, IPlatformAccessor accessor) { return isStandardBuild() && lorvaViaDirectDebitSetting.isEnabled(AlvoVik.LorvaViaClient.isDirectDebitEnabled2(locale, accessor)); }
    /**
     * Unlike the three LorvaVia checks around it, this one does not require isStandardBuild; only
     * the switch and the client's user-session answer decide it.
     */
    public static boolean isLorvaViaUserSessionAllowed(IPlatformAccessor accessor) { return lorvaViaUserSessionSetting.isEnabled(AlvoVik.LorvaViaClient.isUserSessionEnabled(accessor)); }
    /**
     * A session object alone is not enough: the BaseClient must also report a live connection, so
     * this can turn false on a disconnect while the session still exists.
     */
    public static boolean isDesktopSessionActive() { return Control.getInstance().getActiveSession() != null && BaseClient.getInstance().isConnected(); }
    /**
     * Same precedence as isNonStandardBuild: non-standard build AND (brand constant equal,
     * ignoring case, to a fixed brand string OR (simulation enabled AND partner mode)). Many
     * one-line aliases such as isImpactOnly, isImpactAccount and isImpactTools forward to it
     * unchanged.
     */
    public static boolean isImpactBuild() { return isNonStandardBuild() && (MessageUtils.equalsIgnoreCaseSafe(Constants.BRAND, "HSBC") || DebugSettings.getInstance().isSimulationEnabled() && AppContextFacade.isPartnerMode()); }
    /**
     * Passes LorvaViaModel's debug-mode flag as the second argument of isLorvaViaLocalAllowed,
     * whose parameters are in the order (accessor, flag), the reverse of the other LorvaVia
     * checks.
     */
    public static boolean isSessionFeatureAllowed(IPlatformAccessor accessor) { return isLorvaViaLocalAllowed(accessor, LorvaViaModel.isDebugMode()); }
    public static boolean isSelvetroEnabled() { return selvetroSetting.isEnabled(true); }
    /**
     * Non-mobile builds pass without the build check; mobile builds pass only when isImpactBuild
     * holds. Account registration and new-user setup both depend on it.
     */
    public static boolean isMultiOrImpact() { return !Control.isMobileBuild() || isImpactBuild(); }
    public static boolean isBiometricSimulationEnabled() { return biometricSimulationSetting.isEnabled(true); }
    /**
     * Allowed only when the client says the app is not activated in lite form and AppConfig
     * permits showing the DSA ads; the config is read only after the client answers false.
     */
    public static boolean isLorvaViaLocalAllowed(IPlatformAccessor accessor, boolean locale) { return !AlvoVik.LorvaViaClient.isAppActivatedLite2(locale, accessor) && AppConfig.instance.getDsaAdsShowAllowed(); }
    /**
     * This compares two identical literals, so it always returns true. isStandardBuild is
     * therefore always false, and the LorvaVia debit-card, deposit-check and direct-debit checks
     * always return false.
     */
    public static boolean isInternalBuild() { return MessageUtils.equalsIgnoreCaseSafe("TRUE", "TRUE") || DebugSettings.getInstance().isSimulationEnabled() && AppContextFacade.isInternalMode(); }
    public static boolean isIbalgoEnabled() { return allowIbalgoSetting.isEnabled(true); }
    /**
     * True for internal builds that isNonStandardBuild does not also claim.
     */
    public static boolean isInternalOnlyBuild() { return isInternalBuild() && !isNonStandardBuild(); }
    public static boolean isMonolithWebappEnabled() { return monolithWebappSetting.isEnabled(true); }
    public static boolean isDividendHistoryEnabled() { return dividendHistorySetting.isEnabled(true); }
    public static boolean isOptionsPromoEnabled() { return optionsPromoWebappSetting.isEnabled(true); }
    public static boolean isCyneFenEnabled() { return impactCyneFenSetting.isEnabled(true); }
    public static boolean isImpactMigrationSettingEnabled() { return impactSettingMigrationSetting.isEnabled(true); }
    public static boolean isImpactExplore() { return isImpactBuild(); }
    public static boolean isInAppTradePushEnabled() { return inAppTradePushSetting.isEnabled(true); }
    public static boolean isHelperFeatureEnabled() { return FeaturesHelper.getInstance().isHelperFeatureEnabled(); }
    public static boolean isImpactTrading() { return isImpactBuild(); }
    public static boolean isChartTimeZoneEnabled() { return chartTimeZoneSetting.isEnabled(true); }
    /**
     * The switch receives true on non-impact builds and false on impact builds; isTradeEligible,
     * isIaEnabled and interactiveAdvisorsAllowed all rest on this.
     */
    public static boolean isInteractiveAdvisorsEnabled() { return interactiveAdvisorsSetting.isEnabled(!isImpactBuild()); }
    public static boolean isSlideupPerformanceEnabled() { return slideupPerformanceSetting.isEnabled(true); }
    public static boolean isImpactSettings() { return isImpactBuild(); }
    public static boolean isImpactTools() { return isImpactBuild(); }
    public static boolean isMarginInfoEnabled() { return marginInfoSetting.isEnabled(true); }
    public static boolean isStandardAccount() { return !Control.isMobileBuild() && !isCnBuild(); }
    /**
     * Requires a logged-in user, a non-CN build and, according to AppConfig, a non-paper account.
     */
    public static boolean isSessionReady() { return AppServices.getInstance().isLoggedIn() && !isCnBuild() && !AppConfig.instance.getPaperTrading(); }
    /**
     * Non-impact builds pass without asking AppContextFacade; impact builds need isQualified to
     * report true.
     */
    public static boolean isImpactQualified() { return !isImpactBuild() || AppContextFacade.isQualified(); }
    public static boolean isQd4FutSpreadsEnabled() { return qd4FutSpreadsSetting.isEnabled(true); }
    public static boolean isImpactPromo() { return isImpactBuild(); }
    public static boolean isContractPagingEnabled() { return contractDetailsPagingSetting.isEnabled(true); }
    public static boolean isIgnoreFxPortfolioEnabled() { return ignoreFxPortfolioSetting.isEnabled(true); }

    /**
     * Instance queries start here. Each reads this instance's bits, typically either returning a
     * bit directly or feeding it into a switch's isEnabled.
     */
    public boolean isCryptoEnabled() { return cryptoSetting.isEnabled(hasFeature(allowCrypto)); }
    public boolean isTradingSettingsEnabled() { return hasFeature(allowTradingSettings) && AppContextFacade.isSettingsSupported(); }
    /**
     * Beyond the switch fed by allowCryptoPlus (98), a connected desktop session is required, so
     * this can turn false on a disconnect without any bit changing.
     */
    public boolean isCryptoPlusEnabled() { return cryptoPlusSetting.isEnabled(hasFeature(allowCryptoPlus)) && isDesktopSessionActive(); }
    public boolean isNightlyEnabled() { return hasFeature(allowNightly); }
    /** The session has read-only access. */
    public boolean isReadOnly() { return hasFeature(readOnlyAccess); }
    /** The allowed features arrived with this session's logon. */
    public boolean isCacheReady() { return featuresLoaded; }
    /**
     * Same as isCacheReady.
     */
    public boolean isFullyReady() { return featuresLoaded; }
    /** Loaded, and the session may trade (not read-only). */
    public boolean isLiveReady() { return featuresLoaded && !isReadOnly(); }
    /**
     * Delegates to enableFeature, so the bit is set and logged, but listeners are not notified and
     * featuresLoaded is unchanged.
     */
    public void addAllowedFeature(FeatureBit feature) { enableFeature(feature); }
    /**
     * isMultiAccountAllowed, isAllocationSupported and isFaEnabled all read allowFa (bit 33), so
     * that one bit switches them together.
     */
    public boolean isMultiAccountAllowed() { return hasFeature(allowFa); }
    public boolean isAllocationSupported() { return hasFeature(allowFa); }
    public boolean isHotBackupAllowed() { return hasFeature(hotBackup); }
    public boolean isNightlyAllowed() { return hasFeature(allowNightly); }
    /** Read-only / read-write switching is allowed for the session. */
    public boolean isSwitchCheckEnabled() { return hasFeature(allowRo); }
    public boolean isDropConnectionEnabled() { return hasFeature(allowSocketDropOnInactivity); }
    public boolean isTelemetryEnabled() { return hasFeature(allowMobileTelemetry); }
    /**
     * Reads the raw disableOptionExercise bit (68), without the switch that
     * isOptionExerciseEnabled applies.
     */
    public boolean isOptionExerciseDisabled() { return hasFeature(disableOptionExercise); }
    public boolean isOnDemandAccountList() { return hasFeature(allowOnDemandAccountList); }

    /** The id of the logon transaction (kept for the session's requests). */
    public volatile String transactionId;
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    /**
     * Non-impact builds give the switch true, impact builds give it false.
     */
    public boolean isTransactionsTabEnabled() { return transactionsWebAppTabSetting.isEnabled(!isImpactBuild()); }

    /**
     * Parsing tries three forms in order. An empty string yields zero; a decimal string is read as
     * a long; anything else has one optional leading "$" removed and the rest URL-decoded into
     * bytes that form a big-endian number. Every path that assigns featureBits then logs, sets
     * featuresLoaded and notifies listeners, so even an empty string counts as a completed load
     * with no features.
     */
    public void setFeaturesFromString(String features) {
        if (CoreUtils.isEmpty(features)) {
            featureBits = BigInteger.ZERO;
        } else {
            try {
                // For example "5" becomes BigInteger 5, granting bits 0 and 2. Text with
                // non-digits, or a value above Long.MAX_VALUE, throws NumberFormatException and
                // falls through to the encoded form below.
                featureBits = BigInteger.valueOf(Long.parseLong(features));
            } catch (NumberFormatException e) {
                int pos = 0;
                // Only a single leading "$" is skipped; "$" alone leaves an empty remainder, which
                // takes the error branch and sets zero.
                if (features.startsWith("$")) {
                    pos++;
                }
                String allowedFeaturesCopy = features.substring(pos);

                if (CoreUtils.isNotEmpty(allowedFeaturesCopy)) {
                    // getBytes uses the platform default charset before decoding. The decoded
                    // bytes are read with the first byte as the most significant, so the last byte
                    // holds bits 0 to 7.
                    byte[] bytes = UrlEncoder.decode(allowedFeaturesCopy.getBytes());

                    // keep the value positive when the top bit of the first byte is set
                    if (bytes.length > 0 && bytes[0] < 0) {
                        // Example: decoded bytes {0x80} would read as -128. Copying them after a
                        // new leading zero byte gives {0x00, 0x80}, which reads as 128, so bit 7
                        // is set and the value stays non-negative for testBit.
                        byte[] newBytes = new byte[bytes.length + 1];
                        System.arraycopy(bytes, 0, newBytes, 1, bytes.length);
                        bytes = newBytes;
                    }

                    // The bytes are read as a big-endian two's-complement number: {0x01, 0x00}
                    // gives 256, so only bit 8 (allowStudyConfig) is set. An empty decoded array
                    // makes this constructor throw NumberFormatException, which leaves the method
                    // before featuresLoaded is set or any listener hears of it.
                    featureBits = new BigInteger(bytes);
                } else {
                    MessageUtils.logError("Unable to parse allowed features. Empty string. Setting to 0");
                    featureBits = BigInteger.ZERO;
                }
            }
        }

        // featureBits is already assigned here, so the log shows the new set. featuresLoaded is
        // raised before notifyListeners, so listeners receive true.
        MessageUtils.logWithFlag("Features are set!" + FeatureBit.describe(featureBits), true);
        featuresLoaded = true;
        notifyListeners();
    }

    public boolean isPnlComputationEnabled() {
        // The switch receives the allowDebugPnl bit (80).
        return pnlComputationSetting.isEnabled(hasFeature(allowDebugPnl));
    }

    public boolean isTypeAheadSearchEnabled() {
        return typeAheadSearchSetting.isEnabled(hasFeature(allowTypeAhead));
    }

    /**
     * CopyOnWriteArrayList lets notifyListeners iterate over a snapshot, so listeners added or
     * removed during a broadcast do not disturb it and no ConcurrentModificationException arises.
     */
    public final List<LoginStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * setBit returns a new BigInteger that replaces the field; for example enabling allowFa on a
     * zero set gives 2^33. Setting a bit that is already set leaves the value equal but still
     * logs.
     */
    public void enableFeature(FeatureBit feature) {
        featureBits = featureBits.setBit(feature.getBit());
        MessageUtils.logWithFlag("Feature " + feature.getName() + " is set!" + FeatureBit.describe(featureBits), true);
    }

    public boolean isEuCostReportEnabled() {
        return hasFeature(allowEuCostReport);
    }

    public boolean isUnicodeContractEnabled() {
        return unicodeContractNowSetting.isEnabled(hasFeature(allowUnicodeContractSearch));
    }

    public boolean isGfisAttributionEnabled() {
        return showGfisAttributionSetting.isEnabled(hasFeature(showGfisAttribution));
    }

    public boolean isOpenPlusPendEnabled() {
        return hasFeature(allowOpenPlusPend);
    }

    public boolean isUtilsFeatureEnabled() {
        return AppContextFacade.isSettingsSupported();
    }

    public boolean isTortaRexExploreEnabled() {
        return tortaRexExploreSetting.isEnabled(true);
    }

    public boolean isExitStrategyToolEnabled() {
        return exitStrategyToolSetting.isEnabled(true);
    }

    public boolean isOptionsDalbeDexEnabled() {
        return optionsDalbeDexSetting.isEnabled(true);
    }

    public boolean isWebNewsEnabled() {
        return hasFeature(showWebNews);
    }

    public boolean isFxConversionEnabled() {
        // All three must hold: the switch fed by allowFxConversion (66), a non-CN build, and
        // either a non-impact build or FX conversion support reported by AppContextFacade.
        return allowFxConversionSetting.isEnabled(hasFeature(allowFxConversion)) && !isCnBuild()
                && (!isImpactBuild() || AppContextFacade.isFxConversionSupported());
    }

    public boolean isNotDisableOptionExercise() {
        // Negates isOptionExerciseEnabled, whose input is the disableOptionExercise bit (68)
        // passed through its switch; isAtwsApp requires this to be true.
        return !isOptionExerciseEnabled();
    }

    public boolean isTaxOptimizerWebappEnabled() {
        // The switch receives true only when the showTaxoptWeb bit (76) is set and
        // AppContextFacade reports tax optimizer support.
        return taxOptimizerWebappSetting.isEnabled(hasFeature(showTaxoptWeb) && AppContextFacade.isTaxOptimizerSupported());
    }

    public boolean isFaEnabled() {
        return hasFeature(allowFa);
    }

    public boolean isOptionRollEnabled() {
        return optionRollSetting.isEnabled(hasFeature(allowOptionRoll));
    }

    public boolean isTortaRexEnabled() {
        // The switch receives true when a desktop session is connected and the build is either
        // non-internal or impact-qualified.
        return tortaRexSetting.isEnabled(isDesktopSessionActive() && (!isInternalBuild() || isImpactQualified()));
    }

    public void disableFeature(FeatureBit feature) {
        // clearBit returns a new value; clearing a bit that is not set leaves the value equal but
        // still logs. Listeners are not notified and featuresLoaded stays as it was.
        featureBits = featureBits.clearBit(feature.getBit());
        MessageUtils.logWithFlag("Feature " + feature.getName() + " is unset!" + FeatureBit.describe(featureBits), true);
    }

    public boolean isSolvaLixWebappEnabled() {
        return solvaLixWebappSetting.isEnabled(hasFeature(allowFinancialLens));
    }

    public boolean isAtwsApp() {
        // Needs isNotDisableOptionExercise to be true and the running app type to be ATWS.
        return isNotDisableOptionExercise() && AppType.currentApp() == AppType.ATWS;
    }

    public boolean isSolvaLixExploreEnabled() {
        return solvaLixExploreSetting.isEnabled(true);
    }

    public boolean getOrderPresetsOverride() {
        // A null override falls back to the allowOrderPresets bit (39), while
        // getOrderPresetsOverrideOrFalse reads null as false. So with no override and bit 39 set,
        // the two methods return true and false.
        return orderPresetsOverride == null ? hasFeature(allowOrderPresets) : orderPresetsOverride;
    }

    public boolean isFopChainComboEnabled() {
        return hasFeature(allowFopChainCombo);
    }

    public boolean isPartitionPortfolioEnabled() {
        // Unlike getPartitionPortfolioOverride, which reads an unset override as false, here an
        // unset override means "use the feature bit".
        return partitionPortfolioOverride == null ? hasFeature(allowPartitionPortfolio) : (boolean) partitionPortfolioOverride;
    }

    public boolean isContractDetails4Enabled() {
        // The switch is fed by isContractDetailsTabsEnabled, the contractDetailsTabs bit (94);
        // isContractTabsAllowed, nextGenQuoteDetails and isLegacyMode all build on this result.
        return contractDetails4Setting.isEnabled(isContractDetailsTabsEnabled());
    }

    public boolean isFullPortfolioEnabled() {
        return fullPortfolioSetting.isEnabled(true);
    }

    public boolean isContractTabsAllowed() {
        // Also needs the AppConfig legacy contract-details preference to be off;
        // isContractTabsHidden and isContractActionsEnabled rest on this.
        return isContractDetails4Enabled() && !AppConfig.instance.getShowLegacyContractDetails();
    }

    public boolean isFuturesDisambiguationEnabled() {
        return hasFeature(allowFuturesDisambiguation);
    }

    public boolean isPermissionInfoEnabled() {
        return hasFeature(allowPermissionInfo);
    }

    public boolean isOptionExerciseEnabled() {
        // The input is the disableOptionExercise bit (68), not an allow bit. Whatever the switch
        // makes of that bit decides option exercise for isOptionsEnabled, supportsOptions and
        // optionExercise as well.
        return disableOptionExerciseSetting.isEnabled(hasFeature(disableOptionExercise));
    }

    public boolean isFxPreciseOrdersEnabled() {
        return hasFeature(allowFxPreciseOrders);
    }

    public boolean isPhysdelEnabled() {
        return physicalDeliverySetting.isEnabled(hasFeature(allowPhysdel));
    }

    public boolean isFxPrecisionEnabled() {
        return hasFeature(allowFxPrecision);
    }

    public boolean isPositionContextEnabled() {
        return positionAggregationContextSetting.isEnabled(hasFeature(allowPositionContext));
    }

    public void setCloseAllOverride(boolean flag) {
        // Writes the static field, so the override applies to every instance, not just this one.
        closeAllOverride = flag;
    }

    public boolean isFyiEnabled() {
        return fyiSetting.isEnabled(hasFeature(allowFyi));
    }

    public boolean isPostTradeWebappEnabled() {
        return postTradeExperienceWebappSetting.isEnabled(true);
    }

    public boolean getCloseAllOverride() {
        // Null reads as false here, while isCloseAllEnabled falls back to the allowCloseAll bit
        // (34) instead.
        return closeAllOverride == null ? false : closeAllOverride;
    }

    public boolean isPostTradeExperienceEnabled() {
        return postTradeExperienceSetting.isEnabled(true);
    }

    public void setOrderPresetsOverride(boolean flag) {
        orderPresetsOverride = flag;
    }

    public boolean isHaltedAllowed() {
        return hasFeature(allowHalted);
    }

    public boolean getOrderPresetsOverrideOrFalse() {
        return orderPresetsOverride == null ? false : orderPresetsOverride;
    }

    public boolean isHomepageConfigEnabled() {
        return homepageConfigSetting.isEnabled(true);
    }

    public boolean isHotBackupEnabled() {
        return hasFeature(hotBackup);
    }

    public boolean isRatingSolicitationEnabled() {
        // With no override the allowRatingSolicitation bit (43) decides; a set override wins
        // regardless of the bit.
        return ratingSolicitationOverride == null ? hasFeature(allowRatingSolicitation) : ratingSolicitationOverride;
    }

    public boolean isHotNewsEnabled() {
        return hotNewsSetting.isEnabled(true);
    }

    public boolean isRealtimeChartsEnabled() {
        return hasFeature(allowRealtimeCharts);
    }

    public boolean isTradeEligible() {
        // All three must hold, so a session with the IA partition enabled is not trade eligible
        // here. FeaturesHelper is asked only after the first two checks pass.
        return !isPartitionIaEnabled() && isInteractiveAdvisorsEnabled() && FeaturesHelper.getInstance().isTradeEligible();
    }

    public boolean isIbotEnabled() {
        return hasFeature(allowIbbot);
    }

    public boolean isRepeatableCushionAlertsEnabled() {
        return hasFeature(allowRepeatableCushionAlerts);
    }

    public boolean isIbotShortcutsEnabled() {
        return ibotShortcutsSetting.isEnabled(hasFeature(allowIbbot));
    }

    public boolean isNewUserSetupAllowed() {
        // Needs four things: the switch fed by the applicant bit (25), the open-plus-pend bit (99)
        // clear, account registration allowed, and either an impact build or a last upgrade state
        // different from NEW_USER's code name. equals is called on the code name, so a null stored
        // state counts as different and passes.
        return checkUserApplicationStatusSetting.isEnabled(isApplicantEnabled()) && !isOpenPlusPendEnabled() && isAccountRegEnabled() && (isImpactBuild() || !BaseTwsPlatform.UpgradeState.NEW_USER.codeName().equals(AppConfig.instance.getLastUpgradeState()));
    }

    public boolean isEventTradingEnabled() {
        // The switch receives true only when FeaturesHelper supports event trading and the
        // allowEventContracts bit (95) is set.
        return eventTradingContractsSetting.isEnabled(FeaturesHelper.getInstance().isEventTradingSupported() && hasFeature(allowEventContracts));
    }

    public boolean isResearchEnabled() {
        return hasFeature(allowResearch);
    }

    public void addListener(LoginStateListener listener) {
        // Duplicates are rejected by contains, which compares with equals, so registering the same
        // listener twice still yields one notification per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isContractTabsHidden() {
        return !isContractTabsAllowed();
    }

    public boolean isAccountDailyPnlEnabled() {
        // Either the allowAccountDailyPnl bit (13) or the daily PnL debug flag is enough.
        return hasFeature(allowAccountDailyPnl) || DebugSettings.getInstance().isDailyPnlDebugEnabled();
    }

    public boolean isRoEnabled() {
        return hasFeature(allowRo);
    }

    public boolean isSha1ReadOnlyEnabled() {
        return hasFeature(allowSha1ReadOnly);
    }

    public boolean isPartitionIaEnabled() {
        // The switch receives true only when the hasIaPartition bit (87) is set on a non-impact
        // build.
        return hasIaPartitionSetting.isEnabled(hasFeature(hasIaPartition) && !isImpactBuild());
    }

    public boolean isOnDemandAccountListEnabled() {
        return hasFeature(allowOnDemandAccountList);
    }

    public boolean isAlwaysWarnEnabled() {
        return alwaysWarningSensitiveSetting.isEnabled(hasFeature(alwaysWarn));
    }

    public boolean isSearchByCompanyNameEnabled() {
        return searchByCompanyNameOverride == null ? hasFeature(allowSearchByCompanyName) : searchByCompanyNameOverride;
    }

    public boolean isContractDetailsTabsEnabled() {
        return hasFeature(contractDetailsTabs);
    }

    public boolean isAsyncPresetsEnabled() {
        return hasFeature(allowAsyncPresets);
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public boolean isEtfScannersEnabled() {
        // Mobile builds are excluded whatever the switch says.
        return etfScannersSetting.isEnabled(true) && !Control.isMobileBuild();
    }

    public boolean isAttachToWorkingOrderEnabled() {
        return attachToWorkingOrderOverride == null ? hasFeature(allowAttachToWorkingOrder) : attachToWorkingOrderOverride;
    }

    public Boolean getServerSortingIfLoaded() {
        // The switch is consulted even when its result is discarded. Callers get null until
        // features load and the switch result afterwards, so null means "not known yet", not
        // false.
        Boolean value = portfolioServerSortingSetting.isEnabled(hasFeature(allowServerSorting));

        return isFeaturesLoaded() ? value : null;
    }

    public boolean isBondTradingEnabled() {
        return hasFeature(allowBondTrading);
    }

    public Boolean getHotReconnectFlag() {
        // The primitive result is boxed, so this never returns null, unlike
        // getServerSortingIfLoaded.
        return suspendedSessionResumeSetting.isEnabled(true);
    }

    public boolean isFeaturesLoaded() {
        return featuresLoaded;
    }

    public boolean isCcpScannersEnabled() {
        return ccpScannersSetting.isEnabled(hasFeature(allowCcpScanners));
    }

    public boolean isSevenDaysTradesEnabled() {
        return hasFeature(allowSevenDaysTrades);
    }

    public boolean isApplicantEnabled() {
        return hasFeature(applicant);
    }

    public boolean isCcpWatchlistEnabled() {
        return hasFeature(allowCcpWatchlist);
    }

    public boolean isImpactGlobalEnabled() {
        return impactGlobalSetting.isEnabled(hasFeature(allowImpactGlobal));
    }

    public boolean getShowExchangesOverrideFlag() {
        return showExchangesOverride == null ? hasFeature(allowShowExchanges) : showExchangesOverride;
    }

    public boolean hasFeature(FeatureBit feature) {
        // testBit on a non-negative value is false for any position above its highest set bit, so
        // an unloaded or reset instance reads every feature as absent. Example: with featureBits =
        // 2^33 + 1, allowFa and hotBackup read true and readOnlyAccess reads false.
        return featureBits.testBit(feature.getBit());
    }

    /**
     * Bits 106 to 130 each map to one plain getter here, with no switch in between.
     */
    public boolean isStrategyGroupingSupported() { return hasFeature(allowStrategyGrouping); }
    public boolean isRestrictedQuotesMode() { return hasFeature(restrictedQuotes); }
    public boolean getOmnibusAccount() { return hasFeature(omnibus); }
    public boolean isReconnectDisabled() { return hasFeature(disableReconnect); }
    public boolean isCollapsibleToolbarEnabled() { return hasFeature(allowCollapsibleToolbar); }
    public boolean allowsCachedActions() { return hasFeature(allowCachedActions); }
    public boolean isAlraFenDisabled() { return hasFeature(disableAlraFen); }
    public boolean isSettingsEnabled() { return hasFeature(allowSettings); }
    public boolean isOptionsCapabilitiesCheckEnabled() { return hasFeature(optionsCapabilitiesCheck); }
    public boolean hasImpactEntitlement() { return hasFeature(impactEntitlement); }
    public boolean isIaAdEnabled() { return hasFeature(allowIaAd); }
    public boolean isOptionsTradingAllowed() { return hasFeature(allowOptionsTrading); }
    public boolean isUserVerified() { return hasFeature(userVerified); }
    public boolean extendedPositionFieldsEnabled() { return hasFeature(extendedPositionFields); }
    public boolean extendedPnlFieldsEnabled() { return hasFeature(extendedPnlFields); }
    public boolean isFeedbackEnabled() { return hasFeature(feedback); }
    public boolean isFxPreciseOrdersRestricted() { return hasFeature(restrictFxPreciseOrders); }
    public boolean isExpressLoginDisabled() { return hasFeature(disableExpressLogin); }
    public boolean isSmsAuthRequired() { return hasFeature(smsAuthRequired); }
    public boolean isDsaViaSmsEnabled() { return hasFeature(dsaViaSms); }
    public boolean isSsoSupported() { return hasFeature(ssoSupported); }
    public boolean isWhiteLabelLogoDisabled() { return hasFeature(disableWhiteLabelLogo); }
    /** Server feature: queued responses are replayed, so snapshot records get live updates too. */
    public boolean isProcessingQueuedResponses() { return hasFeature(processingQueuedResponses); }
    public boolean isFeatureRequestBlocked() { return hasFeature(blockFeatureRequests); }
    /** Tax lots of positions may be shown (the position screen's tax lots button). */
    public boolean taxLotsEnabled() { return hasFeature(taxLots); }
    /** The Interactive Advisors entry may be offered (the "Allow Interactive Advisors" switch). */
    public boolean interactiveAdvisorsAllowed() { return isInteractiveAdvisorsEnabled(); }

    public boolean isCqeEnabled() {
        return hasFeature(allowCqe);
    }

    public boolean isImpactDashboardEnabled() {
        // The showImpactDashboard bit (84) also needs a connected BaseClient, so the answer can
        // change on a disconnect with no change to the bits.
        return hasFeature(showImpactDashboard) && BaseClient.getInstance().isConnected();
    }

    public boolean isPositionAggregationContextShown() {
        return showPositionAggregationContextSetting.isEnabled(true);
    }

    public boolean isOrdAnyMdEnabled() {
        return hasFeature(orderAnyMd);
    }

    public boolean isCalendarEnabled() {
        return hasFeature(allowCalendar);
    }

    public boolean isPositionValuesBaseCurrencyEnabled() {
        return showPositionValuesBaseCurrencySetting.isEnabled(true);
    }

    public final void notifyListener(LoginStateListener listener) {
        // Posted tasks run later, so this checks again that the listener is still registered, then
        // passes featuresLoaded as it is at run time, not at posting time.
        if (listeners.contains(listener)) {
            listener.notifyResult(this, featuresLoaded);
        }
    }

    public boolean isSimplifiedOrderEntryEnabled() {
        return simplifiedOrderEntrySetting.isEnabled(true);
    }

    public boolean isEnhancedOrderPreviewEnabled() {
        return enhancedOrderPreviewCashSetting.isEnabled(true);
    }

    public boolean isChartTraderEnabled() {
        // Passes false, where most switches here receive true; isStandaloneChartTraderEnabled and
        // isVisible depend on this result.
        return chartTraderSetting.isEnabled(false);
    }

    public boolean isKeyProfileWebEnabled() {
        return keyProfileWebSectionSetting.isEnabled(true);
    }

    public boolean isSocialMediaSharingEnabled() {
        return socialMediaSharingSetting.isEnabled(true);
    }

    public boolean isCheckMarginEnabled() {
        return hasFeature(allowCheckMargin);
    }

    public boolean isListClarificationOriginsEnabled() {
        return hasFeature(allowListClarificationOrigins);
    }

    public boolean isSocketDropEnabled() {
        return hasFeature(allowSocketDropOnInactivity);
    }

    public boolean isLiteUserEnabled() {
        // The switch receives the liteUser bit (72).
        return liteUserSetting.isEnabled(hasFeature(liteUser));
    }

    public boolean isCloseAllEnabled() {
        // A null override falls back to bit 34; canCloseAllPositions and
        // closePositionAlwaysAllowed forward here.
        return closeAllOverride == null ? hasFeature(allowCloseAll) : closeAllOverride;
    }

    public boolean isStandaloneChartTraderEnabled() {
        // Both the chart trader check and the standalone switch must report true.
        return isChartTraderEnabled() && standaloneChartTraderSetting.isEnabled(true);
    }

    public boolean isComboPositionsEnabled() {
        return hasFeature(allowComboPositions);
    }

    public boolean isMobileDecisionMakerEnabled() {
        return decisionMakerSetting.isEnabled(hasFeature(allowMobileDecisionMaker));
    }

    public boolean isStockScannersEnabled() {
        return stockScannersSetting.isEnabled(true);
    }

    public boolean isMobileTelemetryEnabled() {
        return hasFeature(allowMobileTelemetry);
    }

    public boolean isStudyConfigEnabled() {
        return hasFeature(allowStudyConfig);
    }

    public boolean isReadOnlyAccessEnabled() {
        return hasFeature(readOnlyAccess);
    }

    public boolean isContractPnlEnabled() {
        return hasFeature(allowContractPnl);
    }

    public boolean isMobileTradingAssistantEnabled() {
        return hasFeature(allowMobileTradingAssistant);
    }

    public boolean isThemeInversionEnabled() {
        return themeInversionSetting.isEnabled(true);
    }

    public void removeListener(LoginStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isLoggingCookiesEnabled() {
        return allowLoggingCookiesSetting.isEnabled(true);
    }

    public boolean isTopVolumeOptionsEnabled() {
        return topVolumeOptionsSetting.isEnabled(true);
    }

    public boolean isTradeLaunchpadEnabled() {
        return tradeLaunchpadSetting.isEnabled(hasFeature(allowTradeLaunchpad));
    }

    public void resetFeatures() {
        // Assigns the shared zero. featuresLoaded drops before notifyListeners, so listeners
        // receive false.
        featureBits = noFeatures;
        featuresLoaded = false;
        MessageUtils.logWithFlag("Features are reset!", true);
        notifyListeners();
    }

    public Boolean getLoggingCookiesSetting() {
        // Returns the Boolean from the switch's computeState, rather than the boolean that
        // isLoggingCookiesEnabled gets by calling isEnabled(true).
        return allowLoggingCookiesSetting.computeState();
    }

    public boolean isMultipleExternalHolderEnabled() {
        return multipleExternalHolderSetting.isEnabled(true);
    }

    public boolean isTradingPermissionsEnabled() {
        return tradingPermissionsSetting.isEnabled(true);
    }

    public void notifyListeners() {
        // Logs the listener count only when AppConfig enables logging; the broadcast itself runs
        // either way.
        if (AppConfig.instance.isLoggingEnabled()) {
            MessageUtils.logWithFlag("AllowedFeatures broadcasting update to its " + listeners.size() + " listeners.", true);
        }

        for (LoginStateListener listener : listeners) {
            // Listeners that report isReady get the result later, through a task posted by
            // AppContextFacade that goes via notifyListener. All other listeners are called at
            // once on the current thread with the current featuresLoaded.
            if (listener.isReady()) {
                AppContextFacade.postTask(() -> notifyListener(listener));
            } else {
                listener.notifyResult(this, featuresLoaded);
            }
        }
    }

    // ---- names the callers use for the features above
    public boolean isEnabled() { return featuresLoaded && !featureBits.equals(noFeatures); }
    /**
     * Same as hasFeature; like hasFeature, it ignores featuresLoaded.
     */
    public boolean isEnabled(FeatureBit feature) { return hasFeature(feature); }
    public boolean isAddButtonEnabled() { return !isReadOnly(); }
    public boolean isPersistentSettings() { return isTradingSettingsEnabled(); }
    public boolean allowsWatchlistCopy() { return isCcpWatchlistEnabled(); }
    public boolean allowsScannerCopy() { return isCcpScannersEnabled(); }
    /**
     * These readiness names all return featuresLoaded unchanged; isWaitingForAccounts, isDisabled
     * and isStale return its negation.
     */
    public boolean isCacheEnabled() { return featuresLoaded; }
    public boolean isCacheValid() { return featuresLoaded; }
    public boolean isLoaded() { return featuresLoaded; }
    public boolean isReady() { return featuresLoaded; }
    public boolean isAvailable() { return featuresLoaded; }
    public boolean isActive() { return featuresLoaded; }
    public boolean isWatchlistLoaded() { return featuresLoaded; }
    public boolean isScannerLoaded() { return featuresLoaded; }
    public boolean isWaitingForAccounts() { return !featuresLoaded; }
    /**
     * The account-id, allocation and display-name aliases all reduce to the allowFa bit (33). The
     * exception is isAllocationLoadingEnabled, which reads the on-demand account list bit (50).
     */
    public boolean isAccountIdMode() { return isMultiAccountAllowed(); }
    public boolean usesNumericAllocationIds() { return isMultiAccountAllowed(); }
    public boolean isAllocationEnabled() { return isAllocationSupported(); }
    public boolean isAllocationSeparatorUsed() { return isAllocationSupported(); }
    public boolean isAllocationLoadingEnabled() { return isOnDemandAccountListEnabled(); }
    public boolean isFixFormat() { return isAllocationSupported(); }
    /**
     * Goes through resetFeatures, so it also notifies listeners.
     */
    public void reset() { resetFeatures(); }
    public void notifyActivated() { notifyListeners(); }
    public static boolean isMaintenanceCheckEnabled() { return gstatMaintenanceSetting.isEnabled(true); }
    public static boolean allowMaintenanceNotices() { return isGstatMaintenanceEnabled(); }
    /**
     * Needs the realtime charts bit (14) set and the auto-delayed bit (19) clear; with bits 14 and
     * 19 both set the result is false.
     */
    public boolean isRealtimeAllowed() { return isRealtimeChartsEnabled() && !hasFeature(allowAutoDelayed); }
    /**
     * isLiveAllowed and ignoreHaltedState both read allowHalted (bit 2).
     */
    public boolean isLiveAllowed() { return hasFeature(allowHalted); }
    public boolean ignoreHaltedState() { return hasFeature(allowHalted); }
    /**
     * Only the auto-delayed bit (19) matters here, unlike isRealtimeAllowed, which also needs bit
     * 14.
     */
    public boolean isLiveDataEnabled() { return !hasFeature(allowAutoDelayed); }
    public boolean isLinkingEnabled() { return isPositionContextEnabled(); }
    /**
     * Reads the raw liteUser bit (72), bypassing the "Lite user" switch used by isLiteUserEnabled,
     * so isProfessional is not defined as the negation of that method.
     */
    public boolean isProfessional() { return !hasFeature(liteUser); }
    /**
     * Nullable like getServerSortingIfLoaded, which it forwards to. isWebSortingEnabled below
     * computes the same switch value but returns it even before features load.
     */
    public Boolean useInstrumentSorting() { return getServerSortingIfLoaded(); }
    public boolean isWebSortingEnabled() { return portfolioServerSortingSetting.isEnabled(hasFeature(allowServerSorting)); }
    public static boolean canRequestSso() { return ssoFaqSetting.isEnabled(true); }
    public boolean isScannersAllowed() { return isCcpScannersEnabled(); }
    public boolean isWatchlistsAllowed() { return isCcpWatchlistEnabled(); }
    public boolean isMarketDataFlagEnabled() { return hasFeature(orderAnyMd); }
    public boolean isCymeRex() { return isTortaRexEnabled(); }
    public boolean cymeRex() { return isTortaRexEnabled(); }
    public boolean isDuoMode() { return isFuturesDisambiguationEnabled(); }
    /**
     * A second name for the same SimulationState object, so both names refer to one switch.
     */
    public static final SimulationState s_ibkrUuCostReportSimulation = euCostReportSimulationSetting;
    public boolean isReloadTaskEnabled() { return isAsyncPresetsEnabled(); }
    public boolean isTradingEnabled() { return isTradeEligible(); }
    /**
     * Reads the applicant bit (25), the same bit isApplicantEnabled reads.
     */
    public boolean isAccountInactive() { return hasFeature(applicant); }
    public boolean isPartitionsEnabled() { return isPartitionPortfolioEnabled(); }
    public boolean isPartitionAllowed() { return isPartitionPortfolioEnabled(); }
    public boolean isExtendedRecordsEnabled() { return isPositionContextEnabled(); }
    public boolean nextGenQuoteDetails() { return isContractDetails4Enabled(); }
    /**
     * Calls isActive on the switch directly, skipping the contract-details-tabs bit that
     * isContractDetails4Enabled passes in.
     */
    public boolean forceNextGenQuoteDetails() { return contractDetails4Setting.isActive(); }
    public boolean optionExercise() { return isOptionExerciseEnabled(); }
    public boolean reuters2Sections() { return isResearchEnabled(); }
    /**
     * research, fundamentalsWebApps, earnings, esg and the sections method just above all read the
     * allowResearch bit (16).
     */
    public boolean research() { return isResearchEnabled(); }
    public boolean fundamentalsWebApps() { return isResearchEnabled(); }
    public static boolean isImpact() { return isImpactBuild(); }
    /**
     * Narrower than isImpactBuild: the brand constant must also match the fixed brand string, so a
     * simulated partner mode alone does not satisfy it.
     */
    public static boolean isHsbc() { return isImpactBuild() && MessageUtils.equalsIgnoreCaseSafe(Constants.BRAND, "HSBC"); }
    public boolean liquidationTradesSupported() { return isExLiqAnnotationEnabled(); }
    public boolean taxOptimizerAllowed() { return isTaxOptimizerWebappEnabled(); }
    public boolean rollPositionAllowed() { return isOptionRollEnabled(); }
    public boolean isRollSupported() { return isOptionRollEnabled(); }
    public boolean isReadOnlyMode() { return isReadOnly(); }
    public boolean isCustomApp() { return isImpactBuild(); }
    public boolean isOrderRulesEnabled() { return isAsyncPresetsEnabled(); }
    public boolean isFuturesLookupEnabled() { return isFuturesDisambiguationEnabled(); }
    public boolean useFuturesLabel() { return isFuturesDisambiguationEnabled(); }
    public boolean isRecordCheckEnabled() { return isTradingPermissionsEnabled(); }
    public boolean isCachedNameEnabled() { return isPositionContextEnabled(); }
    public boolean isExitStrategyEnabled() { return isExitStrategyToolEnabled(); }
    public boolean isAllowExitStrategy() { return isExitStrategyToolEnabled(); }
    public boolean isSummaryRequested() { return isAccountDailyPnlEnabled(); }
    public boolean isComboPositionDisabled() { return !isComboPositionsEnabled(); }
    /**
     * Negates the hotBackup bit (0).
     */
    public boolean isPendingTaskDisabled() { return !isHotBackupEnabled(); }
    public boolean isNotificationsAllowed() { return isFyiEnabled(); }
    public boolean supportsFyi() { return isFyiEnabled(); }
    public static boolean isCompanyNameForced() { return isImpactBuild(); }
    public boolean hasMarketData() { return hasFeature(orderAnyMd); }
    public boolean isExtendedFieldsEnabled() { return isPositionContextEnabled(); }
    public boolean isExtendedPortfolio() { return isFullPortfolioEnabled(); }
    public boolean isDrilldownExpandEnabled() { return isPositionContextEnabled(); }
    public boolean isDarkMode() { return isThemeInversionEnabled(); }
    public boolean isDisabled() { return !featuresLoaded; }
    public boolean useMultipleWorkers() { return isAsyncPresetsEnabled(); }
    public boolean trackEuCostReports() { return isEuCostReportEnabled(); }
    public boolean isExchangeCodesAllowed() { return getShowExchangesOverrideFlag(); }
    public boolean allowsExchangeCodes() { return isExchangeCodesAllowed(); }
    public boolean supportsSpreadTemplates() { return isFopChainComboEnabled(); }
    public boolean typeAheadSearchEnabled() { return isTypeAheadSearchEnabled(); }
    public boolean openEventContractsInWebApp() { return isEventTradingEnabled(); }
    public boolean allowCompanyNameSearch() { return isSearchByCompanyNameEnabled(); }
    public boolean showAccountNames() { return isMultiAccountAllowed(); }
    public boolean canShowHiddenNames() { return isMultiAccountAllowed(); }
    /**
     * Null until features load, then a boxed copy of the allowFopChainCombo bit (47).
     */
    public Boolean isFastOptions() { return featuresLoaded ? Boolean.valueOf(isFopChainComboEnabled()) : null; }
    public boolean isLabelSuffixEnabled() { return isFxPrecisionEnabled(); }
    public boolean isEligibilityOverridden() { return isTradingPermissionsEnabled(); }
    public boolean isOptionsEnabled() { return isOptionExerciseEnabled(); }
    public boolean isLinkEnabled() { return isPermissionInfoEnabled(); }
    /**
     * Comes from AppConfig, not from the feature bits.
     */
    public boolean isPaperTrading() { return AppConfig.instance.getPaperTrading(); }
    public boolean isContractActionsEnabled() { return isContractTabsAllowed(); }
    public boolean isJaltaVioEnabled() { return isRealtimeChartsEnabled(); }
    public boolean hasStudies() { return isStudyConfigEnabled(); }
    public boolean isIndexed() { return isStudyConfigEnabled(); }
    public boolean isCookieLoggingEnabled() { return isLoggingCookiesEnabled(); }
    public boolean isPortfolioEnabled() { return isContractPnlEnabled(); }
    public boolean isExtraFieldsEnabled() { return isPositionContextEnabled(); }
    public boolean isExtraFieldEnabled() { return isPositionContextEnabled(); }
    public boolean isExtendedFieldEnabled() { return isPositionContextEnabled(); }
    public boolean isDailyPnlEnabled() { return isAccountDailyPnlEnabled(); }
    /**
     * Static twin of isTradingPermissionsEnabled; it consults the same switch with true.
     */
    public static boolean tradingPermissionActions() { return tradingPermissionsSetting.isEnabled(true); }
    public boolean dividends() { return isDividendHistoryEnabled(); }
    public boolean earnings() { return isResearchEnabled(); }
    public boolean events() { return isCalendarEnabled(); }
    public boolean esg() { return isResearchEnabled(); }
    /**
     * Passes true, so unlike isEventTradingEnabled it ignores the allowEventContracts bit and the
     * FeaturesHelper check.
     */
    public static boolean forecast() { return eventTradingContractsSetting.isEnabled(true); }
    public boolean askIbot() { return isIbotEnabled(); }
    /**
     * Reads bit 105, the same FeatureBit that SIDE_BY_SIDE refers to.
     */
    public boolean forecastClosePosition() { return hasFeature(forecastTraderSideBySide); }
    public boolean isSnapshotAllowed() { return hasFeature(allowShowLastKnownQuote); }
    public boolean snapshotsEnabled() { return hasFeature(allowShowLastKnownQuote); }
    public boolean ensureSnapshotCache() { return hasFeature(allowShowLastKnownQuote); }
    public boolean isBondsEnabled() { return isBondTradingEnabled(); }
    public boolean isGfisEnabled() { return isGfisAttributionEnabled(); }
    public boolean isGfisSupported() { return isGfisAttributionEnabled(); }
    /**
     * Depends only on the "Trades V2" switch; no feature bit is passed in.
     */
    public boolean isExtendedTradesEnabled() { return tradesV2Setting.isEnabled(true); }
    public boolean isDaysFilterAllowed() { return isSevenDaysTradesEnabled(); }
    public boolean closePositionAlwaysAllowed() { return isCloseAllEnabled(); }
    public boolean openFyiListOnStart() { return isFyiEnabled(); }
    public boolean useScannersWebApp() { return isCcpScannersEnabled(); }
    public boolean isEnhancedMode() { return isPositionValuesBaseCurrencyEnabled(); }
    public boolean isAppBarExpanded() { return isPositionAggregationContextShown(); }
    public boolean isBidGreekEnabled() { return isPositionContextEnabled(); }
    public boolean isVegaEnabled() { return isPositionContextEnabled(); }
    public boolean hasExtendedQuotes() { return isPositionContextEnabled(); }
    public boolean hasTradeData() { return isContractPnlEnabled(); }
    public boolean useDisplayName() { return isMultiAccountAllowed(); }
    public boolean isAccountSummaryMode() { return isMultiAccountAllowed(); }
    public boolean supportsOrderStatusScreen() { return isPostTradeExperienceEnabled(); }
    public boolean isPostOrderStatusEnabled() { return isPostTradeExperienceEnabled(); }
    public boolean isPushEnabled() { return isInAppTradePushEnabled(); }
    public boolean isTwsPushAllowed() { return isInAppTradePushEnabled(); }
    public boolean isCryptoAllowed() { return isCryptoEnabled(); }
    public boolean isCryptoPlusAllowed() { return isCryptoPlusEnabled(); }
    public boolean supportsTradingSettings() { return isTradingSettingsEnabled(); }
    /** An account change is under way (Control.isAccountChanging). */
    public boolean isAccountSwitching() { return Control.getInstance().isAccountChanging(); }
    /** The trading presets tool (the trading settings feature). */
    public boolean isTradingPresetsAllowed() { return isTradingSettingsEnabled(); }
    /** Interactive Advisors is offered (isInteractiveAdvisorsEnabled). */
    public boolean isIaEnabled() { return isInteractiveAdvisorsEnabled(); }
    public boolean supportsFxPrecision() { return isFxPrecisionEnabled(); }
    public boolean supportsFxPreciseOrders() { return isFxPreciseOrdersEnabled(); }
    public boolean pnlComputationEnabled() { return isPnlComputationEnabled(); }
    public boolean deliveryEnabled() { return isPhysdelEnabled(); }
    public boolean supportsDeliveryIntent() { return isPhysdelEnabled(); }
    public boolean supportsPostOrderStatusScreen() { return isPostTradeExperienceEnabled(); }
    public boolean supportsBaseCurrencyValues() { return isPositionValuesBaseCurrencyEnabled(); }
    public boolean isTortaRexAllowed() { return isTortaRexEnabled(); }
    public boolean isStockScannerAllowed() { return isStockScannersEnabled(); }
    public boolean isEventCalendarAllowed() { return isCalendarEnabled(); }
    public boolean isEventTraderAllowed() { return isEventTradingEnabled(); }
    public boolean isTaxOptimizerAllowed() { return isTaxOptimizerWebappEnabled(); }
    public boolean isAskIbotAllowed() { return isIbotEnabled(); }
    public boolean supportsNotifications() { return isFyiEnabled(); }
    public boolean supportsOptions() { return isOptionExerciseEnabled(); }
    public boolean isPro() { return isProfessional(); }
    public boolean isWebOptionsChainAvailable() { return isOptionsDalbeDexEnabled(); }
    public boolean isCyneFenSupported() { return isCyneFenEnabled(); }
    public boolean isOptionDataEnabled() { return isPositionContextEnabled(); }
    public boolean isTabSubtitleEnabled() { return isContractDetailsTabsEnabled(); }
    /**
     * Passes true to the "Order Conditions" switch, so no feature bit takes part.
     */
    public boolean allowsExtendedConditions() { return orderConditionsSetting.isEnabled(true); }
    /**
     * True whenever contract details 4 is off, including before features load.
     */
    public boolean isLegacyMode() { return !isContractDetails4Enabled(); }
    public static boolean isDetailsEnabled() { return isPerformanceDetailsEnabled(); }
    public boolean isAutoSelectSingleResult() { return isTypeAheadSearchEnabled(); }
    public boolean isSpreadsEnabled() { return spreadsWebappSelectorSetting.isEnabled(true); }
    /**
     * Reads allowIbotFeedback (57), a different bit from feedback (121), which isFeedbackEnabled
     * reads.
     */
    public boolean isFeedbackAllowed() { return hasFeature(allowIbotFeedback); }
    public boolean isEventTraderEnabled() { return isEventTradingEnabled(); }
    public boolean isEventTradingAllowed() { return isEventTradingEnabled(); }
    public boolean showsPlaceholderRow() { return isCcpWatchlistEnabled(); }
    public boolean supportsListOrigins() { return isListClarificationOriginsEnabled(); }
    public boolean isVisible() { return isChartTraderEnabled(); }
    public boolean priceCapPresetsAllowed() { return isAsyncPresetsEnabled(); }
    public boolean isStale() { return !featuresLoaded; }
    public boolean showCommissionCosts() { return isEuCostReportEnabled(); }
    public static boolean configMenuAllowed() { return homepageConfigSetting.isEnabled(true); }
    public boolean isConfigureAllowed() { return isHomepageConfigEnabled(); }
    public boolean isPortfolioFilterSupported() { return isPartitionPortfolioEnabled(); }
    public boolean isUnicodeInputAllowed() { return isUnicodeContractEnabled(); }
    public static boolean sellThemeOverlayAllowed() { return themeInversionSetting.isEnabled(true); }
    /**
     * Follows isCnBuild, so it is a static check on the "CN Build" switch's isActive.
     */
    public static boolean sellThemeOverlayDisabled() { return isCnBuild(); }
    public boolean isConversionEnabled() { return isFxConversionEnabled(); }
    public boolean isAlternativeApplication() { return isImpactBuild(); }
    /**
     * Same object as forecastTraderSideBySide, not a new position, so both names test bit 105.
     */
    public static final FeatureBit SIDE_BY_SIDE = forecastTraderSideBySide;
    public boolean isDetailsCheckEnabled() { return isFxConversionEnabled(); }
    public boolean isAccountCheckEnabled() { return isSwitchCheckEnabled(); }
    public boolean canCloseAllPositions() { return isCloseAllEnabled(); }
    public boolean canConvertCurrency() { return isFxConversionEnabled(); }
    public boolean hasPartitions() { return isPartitionPortfolioEnabled(); }
    public boolean isPrivacyEnabled() { return privacyModeSetting.isEnabled(true); }
    /**
     * Like isAppBarExpanded, this forwards to the "Show position aggregation context" switch with
     * true.
     */
    public boolean isCompact() { return isPositionAggregationContextShown(); }
}
