package app.trader.shared.options;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import control.Control;
import control.Record;

/**
 * Start parameters of the option screens: the combo web app (ComboStartupOptions and its
 * ComboWebAppStartupMode) and the option chain (StartParams; its callers know it under several
 * names, the nested subclasses below).
 */
public final class OptionsUtils {

    private OptionsUtils() {
    }

    /** The option wizard is used where the wizard feature is allowed. */
    public static boolean useOptionsWizard() {
        return Control.getInstance().getCacheManager().isTortaRexEnabled();
    }

    /** Options, futures options and warrants. */
    public static boolean isOptionContract(Record record) {
        return record != null && SecType.isOptionLike(SecType.fromCode(record.getSecType()));
    }

    static void writeDescriptor(Parcel dest, ContractDescriptor descriptor) {
        dest.writeString(descriptor != null ? descriptor.getDescriptor() : null);
    }

    static ContractDescriptor readDescriptor(Parcel source) {
        String s = source.readString();
        return s != null ? new ContractDescriptor(s) : null;
    }

    static void writePair(Parcel dest, Pair<ContractDescriptor, ? extends Number> pair) {
        dest.writeInt(pair != null ? 1 : 0);
        if (pair != null) {
            writeDescriptor(dest, pair.first);
            dest.writeDouble(pair.second != null ? pair.second.doubleValue() : 0d);
        }
    }

    static Pair<ContractDescriptor, Double> readPair(Parcel source) {
        if (source.readInt() == 0) {
            return null;
        }
        ContractDescriptor first = readDescriptor(source);
        return Pair.create(first, source.readDouble());
    }

    static String code(SecType type) {
        return type != null ? type.getCode() : null;
    }

    static SecType secType(String code) {
        return code != null ? SecType.fromCode(code) : null;
    }

    /** How the combo web app is started; selection modes hand the picked contract back to the caller. */
    public enum ComboWebAppStartupMode {
        REGULAR("regular"),
        SINGLE_SELECTION("single_selection"),
        MULTIPLE_SELECTION("multi_selection"),
        ROLLOVER("rollover");

        public static final String EXTRA_KEY = "sab.gt.selectcontract.combo_startup_mode";

        private final String m_codeName;

        ComboWebAppStartupMode(String codeName) {
            m_codeName = codeName;
        }

        public String codeName() {
            return m_codeName;
        }

        /** Only the regular mode lets the user leave through the global search. */
        public boolean inlineSearchVisible() {
            return this == REGULAR;
        }

        public Intent putIntoIntent(Intent intent) {
            return intent.putExtra(EXTRA_KEY, name());
        }

        /** The mode put by putIntoIntent; REGULAR when the intent carries none. */
        public static ComboWebAppStartupMode fromIntent(Intent intent) {
            String name = intent != null ? intent.getStringExtra(EXTRA_KEY) : null;
            return name != null ? valueOf(name) : REGULAR;
        }
    }

    /** What the combo web app starts with: the underlying, its types and, in ROLLOVER mode, the position rolled. */
    public static class ComboStartupOptions implements Parcelable {
        private final ComboWebAppStartupMode m_mode;
        private final ContractDescriptor m_underlying;
        private final String m_symbol;
        private final SecType m_underlyingType;
        private final SecType m_optionType;
        private final Pair<ContractDescriptor, Double> m_rolloverPosition;
        private final boolean m_settingsRequested;

        public ComboStartupOptions(ComboWebAppStartupMode mode, ContractDescriptor underlying, String symbol,
                                   SecType underlyingType, SecType optionType,
                                   Pair<ContractDescriptor, Double> rolloverPosition, boolean settingsRequested) {
            m_mode = mode != null ? mode : ComboWebAppStartupMode.REGULAR;
            m_underlying = underlying;
            m_symbol = symbol;
            m_underlyingType = underlyingType;
            // Without an option type given, the options of the underlying are meant.
            m_optionType = optionType != null ? optionType
                    : SecType.isOptionsOrFop(underlyingType) ? underlyingType
                    : SecType.FUTURES == underlyingType ? SecType.FUTURES_OPTIONS
                    : SecType.OPTIONS;
            m_rolloverPosition = rolloverPosition;
            m_settingsRequested = settingsRequested;
        }

        public static ComboStartupOptions create(ComboWebAppStartupMode mode, ContractDescriptor underlying, String symbol,
                                                 SecType underlyingType, SecType optionType, boolean settingsRequested) {
            return new ComboStartupOptions(mode, underlying, symbol, underlyingType, optionType, null, settingsRequested);
        }

        /** ROLLOVER mode: the position (contract, size) is rolled to another contract of the underlying. */
        public static ComboStartupOptions create(ContractDescriptor underlying, String symbol, SecType secType,
                                                 Pair<ContractDescriptor, Double> rolloverPosition, boolean settingsRequested) {
            return new ComboStartupOptions(ComboWebAppStartupMode.ROLLOVER, underlying, symbol, secType, null,
                    rolloverPosition, settingsRequested);
        }

        public static ComboStartupOptions createRollover(ContractDescriptor underlying, String symbol, SecType secType,
                                                         Pair<ContractDescriptor, Double> rolloverPosition, boolean settingsRequested) {
            return create(underlying, symbol, secType, rolloverPosition, settingsRequested);
        }

        /** Regular mode on the record's underlying (its own contract when it has none). */
        public static ComboStartupOptions fromRecord(Record record, boolean settingsRequested) {
            SecType type = SecType.fromCode(record.getSecType());
            String underConid = record.getUnderlyingConid();
            boolean derivative = SecType.isOptionLike(type) && underConid != null;
            ContractDescriptor underlying = derivative
                    ? new ContractDescriptor(underConid + "@" + record.getExchange())
                    : new ContractDescriptor(record.getConid(), record.getExchange());
            String symbol = derivative && record.getUnderlying() != null ? record.getUnderlying() : record.getSymbol();
            return create(ComboWebAppStartupMode.REGULAR, underlying, symbol, derivative ? null : type,
                    derivative ? type : null, settingsRequested);
        }

        public ComboWebAppStartupMode getMode() {
            return m_mode;
        }

        public ComboWebAppStartupMode getStartupMode() {
            return m_mode;
        }

        public ComboWebAppStartupMode startupMode() {
            return m_mode;
        }

        public ContractDescriptor getUnderlying() {
            return m_underlying;
        }

        public ContractDescriptor getUnderlyingContract() {
            return m_underlying;
        }

        public ContractDescriptor contract() {
            return m_underlying;
        }

        /** The underlying's descriptor is conid@exchange. */
        public String exchange() {
            return m_underlying != null ? m_underlying.getSymbol() : null;
        }

        public String getSymbol() {
            return m_symbol;
        }

        public SecType getUnderlyingType() {
            return m_underlyingType;
        }

        public SecType getUnderlyingSecType() {
            return m_underlyingType;
        }

        public SecType primaryType() {
            return m_underlyingType;
        }

        public SecType getOptionType() {
            return m_optionType;
        }

        public SecType getSecType() {
            return m_optionType;
        }

        public SecType secondaryType() {
            return m_optionType;
        }

        public Pair<ContractDescriptor, Double> getRolloverPosition() {
            return m_rolloverPosition;
        }

        public Pair<ContractDescriptor, Double> getRolloverPair() {
            return m_rolloverPosition;
        }

        public boolean isSettingsRequested() {
            return m_settingsRequested;
        }

        @Override
        public String toString() {
            return "ComboStartupOptions[mode=" + m_mode + ", underlying=" + m_underlying + ", symbol=" + m_symbol
                    + ", underlyingType=" + m_underlyingType + ", optionType=" + m_optionType
                    + ", rollover=" + m_rolloverPosition + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(m_mode.name());
            writeDescriptor(dest, m_underlying);
            dest.writeString(m_symbol);
            dest.writeString(code(m_underlyingType));
            dest.writeString(code(m_optionType));
            writePair(dest, m_rolloverPosition);
            dest.writeInt(m_settingsRequested ? 1 : 0);
        }

        public static final Creator<ComboStartupOptions> CREATOR = new Creator<ComboStartupOptions>() {
            @Override
            public ComboStartupOptions createFromParcel(Parcel source) {
                ComboWebAppStartupMode mode = ComboWebAppStartupMode.valueOf(source.readString());
                ContractDescriptor underlying = readDescriptor(source);
                String symbol = source.readString();
                SecType underlyingType = secType(source.readString());
                SecType optionType = secType(source.readString());
                Pair<ContractDescriptor, Double> rollover = readPair(source);
                return new ComboStartupOptions(mode, underlying, symbol, underlyingType, optionType, rollover,
                        source.readInt() != 0);
            }

            @Override
            public ComboStartupOptions[] newArray(int size) {
                return new ComboStartupOptions[size];
            }
        };
    }

    /**
     * What the option chain starts with: the underlying (conid@exchange), the chain's exchange, the
     * symbol shown, the contract to preselect, in roll-over mode the position rolled (contract,
     * size), and whether the chain's settings open first.
     */
    public static class StartParams implements Parcelable {
        private final ContractDescriptor m_underlying;
        private final String m_exchange;
        private final String m_symbolName;
        private final ContractDescriptor m_descriptor;
        private final Pair<ContractDescriptor, ? extends Number> m_rollOverPair;
        private final boolean m_settingsRequested;

        public StartParams(ContractDescriptor underlying, String exchange, String symbolName, ContractDescriptor descriptor,
                           Pair<ContractDescriptor, ? extends Number> rollOverPair, boolean settingsRequested) {
            m_underlying = underlying;
            m_exchange = exchange;
            m_symbolName = symbolName;
            m_descriptor = descriptor;
            m_rollOverPair = rollOverPair;
            m_settingsRequested = settingsRequested;
        }

        StartParams(StartParams p) {
            this(p.m_underlying, p.m_exchange, p.m_symbolName, p.m_descriptor, p.m_rollOverPair, p.m_settingsRequested);
        }

        public ContractDescriptor getUnderlying() {
            return m_underlying;
        }

        public ContractDescriptor underlyingContract() {
            return m_underlying;
        }

        public ContractDescriptor contract() {
            return m_underlying;
        }

        public String exchange() {
            return m_exchange;
        }

        /** The symbol shown for the underlying: the name given, else the underlying's descriptor symbol. */
        public String underlyingSymbol() {
            return m_symbolName != null ? m_symbolName : m_underlying != null ? m_underlying.getSymbol() : null;
        }

        /** The contract to preselect in the chain (null: none). */
        public ContractDescriptor getDescriptor() {
            return m_descriptor;
        }

        public Pair<ContractDescriptor, ? extends Number> getRollOverPair() {
            return m_rollOverPair;
        }

        public Pair<ContractDescriptor, ? extends Number> getPair() {
            return m_rollOverPair;
        }

        public boolean isSettingsRequested() {
            return m_settingsRequested;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[underlying=" + m_underlying + ", exchange=" + m_exchange
                    + ", symbol=" + m_symbolName + ", descriptor=" + m_descriptor + ", rollOver=" + m_rollOverPair
                    + ", settings=" + m_settingsRequested + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            writeDescriptor(dest, m_underlying);
            dest.writeString(m_exchange);
            dest.writeString(m_symbolName);
            writeDescriptor(dest, m_descriptor);
            writePair(dest, m_rollOverPair);
            dest.writeInt(m_settingsRequested ? 1 : 0);
        }

        public static final Creator<StartParams> CREATOR = new Creator<StartParams>() {
            @Override
            public StartParams createFromParcel(Parcel source) {
                ContractDescriptor underlying = readDescriptor(source);
                String exchange = source.readString();
                String symbolName = source.readString();
                ContractDescriptor descriptor = readDescriptor(source);
                Pair<ContractDescriptor, Double> pair = readPair(source);
                return new StartParams(underlying, exchange, symbolName, descriptor, pair, source.readInt() != 0);
            }

            @Override
            public StartParams[] newArray(int size) {
                return new StartParams[size];
            }
        };
    }

    /** The option chain's start parameters as the chain activity takes them. */
    public static class StartupParam extends StartParams {
        public StartupParam(ContractDescriptor underlying, String exchange, String symbolName, ContractDescriptor descriptor,
                            Pair<ContractDescriptor, ? extends Number> rollOverPair, boolean settingsRequested) {
            super(underlying, exchange, symbolName, descriptor, rollOverPair, settingsRequested);
        }

        StartupParam(StartParams p) {
            super(p);
        }
    }

    /** Chain on a contract's options at an exchange. */
    public static class ImpactStartupOptions extends StartupParam {
        ImpactStartupOptions(StartParams p) {
            super(p);
        }

        public static ImpactStartupOptions create(ContractDescriptor underlying, String exchange, boolean settingsRequested) {
            return new ImpactStartupOptions(new StartParams(underlying, exchange, null, null, null, settingsRequested));
        }
    }

    /** Chain opened from the contract details: on the contract, or on an underlying with the contract preselected. */
    public static class OptionsParams extends StartupParam {
        OptionsParams(StartParams p) {
            super(p);
        }

        /** As OptionChainOptions.create: the chain's exchange is the descriptor's, the underlying shown under symbolName. */
        public static OptionsParams forContract(ContractDescriptor contract, String symbolName, boolean settingsRequested) {
            return new OptionsParams(new StartParams(contract, contract != null ? contract.getSymbol() : null, symbolName, null, null,
                    settingsRequested));
        }

        public static OptionsParams forUnderlying(ContractDescriptor underlying, String exchange, ContractDescriptor contract) {
            return new OptionsParams(new StartParams(underlying, exchange, null, contract, null, false));
        }
    }

    /** Chain in the regular mode for a record: an option-like record opens its underlying's chain with itself preselected. */
    public static class OptionsRegularParams extends StartupParam {
        OptionsRegularParams(StartParams p) {
            super(p);
        }

        public static OptionsRegularParams prepareParamsRegularMode(Record record, boolean settingsRequested) {
            ContractDescriptor own = new ContractDescriptor(record.getConid(), record.getExchange());
            String underConid = record.getUnderlyingConid();
            if (isOptionContract(record) && underConid != null) {
                return new OptionsRegularParams(new StartParams(new ContractDescriptor(underConid + "@" + record.getExchange()),
                        record.getExchange(), record.getUnderlying(), own, null, settingsRequested));
            }
            return new OptionsRegularParams(new StartParams(own, record.getExchange(), record.getSymbol(), null, null,
                    settingsRequested));
        }
    }

    /** The regular-mode chain parameters under the name the TWS wizard uses. */
    public static final class OptionChainParams {
        private OptionChainParams() {
        }

        public static OptionsRegularParams prepareParamsRegularMode(Record record, boolean settingsRequested) {
            return OptionsRegularParams.prepareParamsRegularMode(record, settingsRequested);
        }
    }

    /** Chain opened from the contract details on a contract (conid@exchange) shown under a name; roll-over takes the position rolled. */
    public static final class OptionChainOptions {
        private OptionChainOptions() {
        }

        public static StartupParam create(ContractDescriptor contract, String symbolName, boolean settingsRequested) {
            return new StartupParam(contract, contract != null ? contract.getSymbol() : null, symbolName, null, null,
                    settingsRequested);
        }

        public static StartupParam createRollover(ContractDescriptor contract, String symbolName,
                                                  Pair<ContractDescriptor, ? extends Number> position) {
            return new StartupParam(contract, contract != null ? contract.getSymbol() : null, symbolName, null, position,
                    false);
        }
    }
}
