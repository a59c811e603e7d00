/*
 * Names market data field ids as Integer constants, with many names sharing one id, and keeps
 * three lookup tables filled at run time. At class load a reflection pass maps each public static
 * final Integer value to one of its field names for nameOf. Each constructed MarketDataField
 * registers itself by id, and forId returns that instance or builds and registers a dynamic one.
 * The remaining helpers compare two id collections as sets, ignoring order. Because several names
 * share one id, asking for two of them selects one field and sets one bit in a BitMask.
 */
package app.flags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.MessageUtils;

/**
 * Each instance pairs an id with a display name through IntValue and takes a serial number;
 * instances are kept by id in instancesById, and the last one built for an id replaces any earlier
 * one.
 */
public class MarketDataField extends IntValue {
    /**
     * Integer.valueOf returns cached objects for -128..127, so constants in that range are the
     * same object as any other boxed copy. Larger ids such as 464 may be separate objects that are
     * equal but not identical, so compare them with equals, as HashMap lookups do.
     */
    public static final Integer FieldId0 = Integer.valueOf(0), FieldId1 = Integer.valueOf(1), FieldId2 = Integer.valueOf(2), FieldId3 = Integer.valueOf(3),
            FieldId4 = Integer.valueOf(4), FieldId5 = Integer.valueOf(5), FieldId6 = Integer.valueOf(6), FieldId7 = Integer.valueOf(7), FieldId464 = Integer.valueOf(464);
    /**
     * FieldIdAlias0 is the FieldId0 object itself, a second name for id 0 alongside F0; the
     * reflection pass sees all three and keeps one name for 0.
     */
    public static final Integer FieldId8 = Integer.valueOf(8), FieldId9 = Integer.valueOf(9), FieldId10 = Integer.valueOf(10), FieldId11 = Integer.valueOf(11),
            FieldId12 = Integer.valueOf(12), FieldId13 = Integer.valueOf(13), FieldId14 = Integer.valueOf(14), FieldId15 = Integer.valueOf(15),
            FieldId16 = Integer.valueOf(16), FieldId17 = Integer.valueOf(17), FieldId18 = Integer.valueOf(18), FieldId19 = Integer.valueOf(19),
            FieldId20 = Integer.valueOf(20), FieldIdAlias0 = FieldId0, FieldId23 = Integer.valueOf(23);
    /**
     * Ids 21, 22 and 24 to 26 have no FieldId constant; 21 appears only as Volume21, built by
     * Integer.valueOf below.
     */
    public static final Integer FieldId27 = Integer.valueOf(27), FieldId28 = Integer.valueOf(28), FieldId29 = Integer.valueOf(29), FieldId30 = Integer.valueOf(30),
            FieldId31 = Integer.valueOf(31), FieldId32 = Integer.valueOf(32), FieldId33 = Integer.valueOf(33), FieldId34 = Integer.valueOf(34),
            FieldId35 = Integer.valueOf(35), FieldId36 = Integer.valueOf(36), FieldId37 = Integer.valueOf(37), FieldId38 = Integer.valueOf(38),
            FieldId39 = Integer.valueOf(39), FieldId40 = Integer.valueOf(40), FieldId41 = Integer.valueOf(41), FieldId42 = Integer.valueOf(42),
            FieldId43 = Integer.valueOf(43), FieldId44 = Integer.valueOf(44);
    /**
     * 52, 55 and 61 to 63 have no constant anywhere in this class, so nameOf(52) returns null.
     */
    public static final Integer FieldId45 = Integer.valueOf(45), FieldId46 = Integer.valueOf(46), FieldId47 = Integer.valueOf(47), FieldId48 = Integer.valueOf(48),
            FieldId49 = Integer.valueOf(49), FieldId50 = Integer.valueOf(50), FieldId51 = Integer.valueOf(51), FieldId53 = Integer.valueOf(53),
            FieldId54 = Integer.valueOf(54), FieldId56 = Integer.valueOf(56), FieldId57 = Integer.valueOf(57), FieldId58 = Integer.valueOf(58),
            FieldId59 = Integer.valueOf(59), FieldId60 = Integer.valueOf(60), FieldId64 = Integer.valueOf(64);
    /**
     * 65 to 68 each carry several names below: DELTA and UNDERLYING_PRICE on 65, GAMMA and
     * TOTAL_BENEFITS on 66, VEGA, VegaField, TIME_ZONE and L_TIME_ZONE on 67, and THETA and TIF on
     * 68. A request for THETA therefore sets the same bit as TIF.
     */
    public static final Integer FieldId65 = Integer.valueOf(65), FieldId66 = Integer.valueOf(66), FieldId67 = Integer.valueOf(67), FieldId68 = Integer.valueOf(68),
            FieldId69 = Integer.valueOf(69), FieldId70 = Integer.valueOf(70), FieldId71 = Integer.valueOf(71), FieldId72 = Integer.valueOf(72),
            FieldId73 = Integer.valueOf(73), FieldId74 = Integer.valueOf(74), FieldId76 = Integer.valueOf(76), FieldId77 = Integer.valueOf(77),
            FieldId78 = Integer.valueOf(78), FieldId79 = Integer.valueOf(79), FieldId80 = Integer.valueOf(80), FieldId81 = Integer.valueOf(81),
            FieldId82 = Integer.valueOf(82), FieldId83 = Integer.valueOf(83), FieldId84 = Integer.valueOf(84), FieldId85 = Integer.valueOf(85);
    public static final Integer FieldId86 = Integer.valueOf(86), FieldId87 = Integer.valueOf(87), FieldId88 = Integer.valueOf(88), FieldId89 = Integer.valueOf(89),
            FieldId90 = Integer.valueOf(90), FieldId91 = Integer.valueOf(91), FieldId92 = Integer.valueOf(92), FieldId93 = Integer.valueOf(93),
            FieldId94 = Integer.valueOf(94), FieldId95 = Integer.valueOf(95), FieldId96 = Integer.valueOf(96), FieldId97 = Integer.valueOf(97),
            FieldId618 = Integer.valueOf(618), FieldId98 = Integer.valueOf(98), FieldId100 = Integer.valueOf(100);
    /**
     * FieldId101 is declared in a later statement, next to 617 and 650; it backs
     * EXTENDED_CHANGE_PRICE.
     */
    public static final Integer FieldId102 = Integer.valueOf(102), FieldId103 = Integer.valueOf(103), FieldId135 = Integer.valueOf(135),
            FieldId157 = Integer.valueOf(157), FieldId158 = Integer.valueOf(158), FieldId160 = Integer.valueOf(160), FieldId161 = Integer.valueOf(161),
            FieldId163 = Integer.valueOf(163), FieldId164 = Integer.valueOf(164), FieldId162 = Integer.valueOf(162), FieldId165 = Integer.valueOf(165),
            FieldId166 = Integer.valueOf(166), FieldId167 = Integer.valueOf(167), FieldId168 = Integer.valueOf(168);
    /**
     * 174 has no FieldId constant and exists only as f174; 176, 178 and 179 are not named at all.
     */
    public static final Integer FieldId169 = Integer.valueOf(169), FieldId170 = Integer.valueOf(170), FieldId171 = Integer.valueOf(171),
            FieldId172 = Integer.valueOf(172), FieldId173 = Integer.valueOf(173), FieldId175 = Integer.valueOf(175), FieldId177 = Integer.valueOf(177),
            FieldId181 = Integer.valueOf(181), FieldId182 = Integer.valueOf(182), FieldId183 = Integer.valueOf(183), FieldId184 = Integer.valueOf(184),
            FieldId185 = Integer.valueOf(185), FieldId180 = Integer.valueOf(180), FieldId186 = Integer.valueOf(186), FieldId224 = Integer.valueOf(224),
            FieldId228 = Integer.valueOf(228);
    public static final Integer FieldId230 = Integer.valueOf(230), FieldId231 = Integer.valueOf(231), FieldId249 = Integer.valueOf(249),
            FieldId253 = Integer.valueOf(253), FieldId280 = Integer.valueOf(280), FieldId424 = Integer.valueOf(424), FieldId426 = Integer.valueOf(426),
            FieldId432 = Integer.valueOf(432), FieldId437 = Integer.valueOf(437), FieldId447 = Integer.valueOf(447), FieldId448 = Integer.valueOf(448),
            FieldId450 = Integer.valueOf(450), FieldId451 = Integer.valueOf(451), FieldId452 = Integer.valueOf(452);
    /**
     * FIELD_MONOLITH's 465 is declared here, while 464 came in the first statement; 454 and 457 to
     * 463 are not named.
     */
    public static final Integer FieldId453 = Integer.valueOf(453), FieldId455 = Integer.valueOf(455), FieldId456 = Integer.valueOf(456),
            FieldId465 = Integer.valueOf(465), FieldId469 = Integer.valueOf(469), FieldId470 = Integer.valueOf(470), FieldId471 = Integer.valueOf(471),
            FieldId472 = Integer.valueOf(472), FieldId473 = Integer.valueOf(473), FieldId474 = Integer.valueOf(474), FieldId475 = Integer.valueOf(475),
            FieldId476 = Integer.valueOf(476), FieldId477 = Integer.valueOf(477), FieldId478 = Integer.valueOf(478);
    /**
     * FieldId617 and FieldId650 back FIELD_ID_617 and EXTENDED_CHANGE_PERCENT; 650 is the largest
     * FieldId, while f117373 to f117381 and f181704 go far above it.
     */
    public static final Integer FieldId101 = Integer.valueOf(101), FieldId617 = Integer.valueOf(617), FieldId650 = Integer.valueOf(650),
            FieldId479 = Integer.valueOf(479), FieldId480 = Integer.valueOf(480), FieldId466 = Integer.valueOf(466), FieldId467 = Integer.valueOf(467),
            FieldId468 = Integer.valueOf(468), FieldId561 = Integer.valueOf(561), FieldId562 = Integer.valueOf(562), FieldId563 = Integer.valueOf(563),
            FieldId564 = Integer.valueOf(564);
    public static final Integer FieldId565 = Integer.valueOf(565), FieldId566 = Integer.valueOf(566), FieldId567 = Integer.valueOf(567),
            FieldId568 = Integer.valueOf(568), FieldId569 = Integer.valueOf(569), FieldId570 = Integer.valueOf(570), FieldId572 = Integer.valueOf(572),
            FieldId573 = Integer.valueOf(573), FieldId575 = Integer.valueOf(575), FieldId577 = Integer.valueOf(577), FieldId579 = Integer.valueOf(579),
            FieldId578 = Integer.valueOf(578), FieldId580 = Integer.valueOf(580), FieldId586 = Integer.valueOf(586), FieldId589 = Integer.valueOf(589);
    /**
     * 590, 591, 602, 615 and 616 back FIELD_ID_590, CONTRACT_DESCRIPTION, COMPLETION_STATUS,
     * COMMISSION and CASH_QUANTITY.
     */
    public static final Integer FieldId590 = Integer.valueOf(590), FieldId591 = Integer.valueOf(591), FieldId602 = Integer.valueOf(602),
            FieldId615 = Integer.valueOf(615), FieldId616 = Integer.valueOf(616);

    // The field names the code uses, each on a FieldId value (a name with a number in it keeps that
    // number; names of one field share its id). The stand-in server uses these same names.
    public static final Integer SYMBOL = FieldId3;
    public static final Integer COMPANY_NAME = FieldId4;
    /**
     * Volume21 is id 21, not VOLUME's id 5, so the two select different bits.
     */
    public static final Integer Volume21 = Integer.valueOf(21);
    public static final Integer VOLUME = FieldId5;
    public static final Integer SEC_TYPE = FieldId6;
    public static final Integer RotatingRef_517 = Integer.valueOf(517);
    /**
     * Model_Delta_221 and Open_221 are both 221, so they select the same field, and nameOf(221)
     * returns one of the two names.
     */
    public static final Integer Model_Delta_221 = Integer.valueOf(221);
    public static final Integer CHANGE_PERCENT = FieldId7;
    /**
     * CHANGE is 464 while CHANGE_PERCENT is 7; a mask holding both needs 59 bytes from
     * BitMask.fromIds, since 464 / 8 = 58 with no remainder.
     */
    public static final Integer CHANGE = FieldId464;
    public static final Integer POSITION = FieldId9;
    /**
     * Id 11 has six names in this class: FieldId11, L_LAST, LAST_PRICE, RTT_LAST, LAST and
     * FIELD_LAST. nameOf(11) returns whichever one the reflection pass stored last, and
     * getDeclaredFields gives no fixed order.
     */
    public static final Integer L_LAST = FieldId11;
    public static final Integer LAST_PRICE = FieldId11;
    // the greeks as the app asks for them: ImpactOptionGreekView.GREEK_STYLE, the option chain's GreekColumnBase
    public static final Integer THETA = FieldId68;
    public static final Integer PRICE = FieldId13;
    /**
     * Id 20 is shared by L_BID, BID, BID_PRICE and BIDPRICE, and id 23 by L_ASK, ASK, AskPrice,
     * ASK_PRICE and FIELD_ASK_PRICE.
     */
    public static final Integer L_BID = FieldId20;
    public static final Integer L_ASK = FieldId23;
    public static final Integer GAMMA = FieldId66;
    public static final Integer EXTERNAL_POSITION_HOLDER = FieldId28;
    public static final Integer DELTA = FieldId65;
    /**
     * CLOSE, L_CLOSE, FIELD_CLOSE and CLOSE_PRICE are all 30.
     */
    public static final Integer CLOSE = FieldId30;
    public static final Integer BID = FieldId20;
    public static final Integer AVG_PRICE = FieldId31;
    public static final Integer ASK = FieldId23;
    public static final Integer VegaField = FieldId67;
    public static final Integer VEGA = FieldId67;
    public static final Integer UNDERLYING = FieldId33;
    public static final Integer TIME_VALUE_PCT = FieldId34;
    public static final Integer REALIZED_PNL = FieldId35;
    public static final Integer ORDER_TYPE = FieldId36;
    public static final Integer NBBO = FieldId37;
    public static final Integer MARKET_DATA_AVAILABILITY = FieldId38;
    /**
     * LastTradingDay_222 is 222 and has no FieldId constant; FIELD_LAST_TRADE_DATE is the
     * different id 471.
     */
    public static final Integer LastTradingDay_222 = Integer.valueOf(222);
    public static final Integer L_RT_VOLUME = FieldId39;
    /**
     * L_FUTURE_OPEN_INT and WEEK52_LOW are both 41.
     */
    public static final Integer L_FUTURE_OPEN_INT = FieldId41;
    public static final Integer L_CLOSE = FieldId30;
    /**
     * Bid size is 42 under L_BID_SIZE1, BID_SIZE, FIELD_BID_SIZE and B_SIZE; ask size is 43 under
     * L_ASK_SIZE1, ASK_SIZE and FIELD_ASK_SIZE.
     */
    public static final Integer L_BID_SIZE1 = FieldId42;
    public static final Integer L_ASK_SIZE1 = FieldId43;
    /**
     * Id 44 also carries OPT_IMPL_VOL, OPTIONIMPVOLATILITY, L_OPTION_IMPLIED_VOL and
     * IMPLIED_VOLATILITY.
     */
    public static final Integer IMPLIEDVOL = FieldId44;
    public static final Integer FIELD_SHORTABLE_UI = FieldId45;
    public static final Integer FIELD_ID_561 = FieldId561;
    public static final Integer FA_DELTA = FieldId48;
    public static final Integer EXTENDED_FIELD = FieldId49;
    /**
     * Bid_220 and Mark_Price_220 are both 220, which is neither BID's 20 nor MARK_PRICE's 100.
     */
    public static final Integer Bid_220 = Integer.valueOf(220);
    public static final Integer BID_SIZE = FieldId42;
    public static final Integer BID_PRICE = FieldId20;
    public static final Integer BID_GREEK = FieldId50;
    public static final Integer BIDPRICE = FieldId20;
    public static final Integer BASIC = FieldId54;
    /**
     * AuxPrice_218 and Ask_219 are 218 and 219, not ASK's 23.
     */
    public static final Integer AuxPrice_218 = Integer.valueOf(218);
    public static final Integer Ask_219 = Integer.valueOf(219);
    public static final Integer AskPrice = FieldId23;
    public static final Integer ASK_SIZE = FieldId43;
    public static final Integer ASK_PRICE = FieldId23;
    public static final Integer issuerId_ex215 = Integer.valueOf(215);
    /**
     * nameOf(9977) returns f9977, because the reflection pass records these names too; values
     * above 127 like this one are fresh boxes rather than cached ones.
     */
    public static final Integer f9977 = Integer.valueOf(9977);
    public static final Integer f884 = Integer.valueOf(884);
    public static final Integer f848 = Integer.valueOf(848);
    public static final Integer f846 = Integer.valueOf(846);
    public static final Integer f8 = FieldId8;
    public static final Integer f707 = Integer.valueOf(707);
    public static final Integer f58 = FieldId58;
    public static final Integer f53 = FieldId53;
    public static final Integer f47 = FieldId47;
    public static final Integer f40 = FieldId40;
    public static final Integer f266 = Integer.valueOf(266);
    /**
     * f181704 is the largest id here; BitMask.fromIds on it builds 22714 bytes, since 181704 / 8 =
     * 22713 with no remainder.
     */
    public static final Integer f181704 = Integer.valueOf(181704);
    public static final Integer f174 = Integer.valueOf(174);
    public static final Integer f168 = FieldId168;
    public static final Integer f167 = FieldId167;
    public static final Integer f16 = FieldId16;
    public static final Integer f155 = Integer.valueOf(155);
    public static final Integer f153 = Integer.valueOf(153);
    public static final Integer f144 = Integer.valueOf(144);
    public static final Integer f143 = Integer.valueOf(143);
    public static final Integer f138 = Integer.valueOf(138);
    /**
     * These are not contiguous: only 117373 and 117379 to 117381 are named.
     */
    public static final Integer f117381 = Integer.valueOf(117381);
    public static final Integer f117380 = Integer.valueOf(117380);
    public static final Integer f117379 = Integer.valueOf(117379);
    public static final Integer f117373 = Integer.valueOf(117373);
    // the ids both Impact market data sections ask for besides high (8), low (9) and open (43): MarketDataFragment,
    // ContractDetailsIndxMktDataFragment
    public static final Integer WEEK52_LOW = FieldId41;
    public static final Integer WEEK52_HIGH = FieldId32;
    public static final Integer Underlying_Symbol_214 = Integer.valueOf(214);
    public static final Integer UNREALIZED_PNL_PERC = FieldId59;
    public static final Integer UNREALIZEDPNL = FieldId64;
    public static final Integer UNDERLYING_PRICE = FieldId65;
    public static final Integer TOTAL_BENEFITS = FieldId66;
    public static final Integer TIME_ZONE = FieldId67;
    public static final Integer TIF = FieldId68;
    public static final Integer TAG = FieldId69;
    public static final Integer T60 = FieldId60;
    public static final Integer T135 = FieldId135;
    /**
     * T is 70, while T10, T60 and T135 equal the numbers in their names.
     */
    public static final Integer T10 = FieldId10;
    public static final Integer T = FieldId70;
    /**
     * The S_ names take the consecutive ids 71 to 74.
     */
    public static final Integer S_SYMBOL_CONTRACT_ID = FieldId71;
    public static final Integer S_POS = FieldId72;
    public static final Integer S_MAKS = FieldId73;
    public static final Integer S_EXPIRES = FieldId74;
    public static final Integer STATUS = FieldId76;
    public static final Integer SLIPPAGE = FieldId77;
    public static final Integer SCAN_SYMBOL = FieldId78;
    public static final Integer SCAN_NAME = FieldId79;
    public static final Integer SCAN_EXCHANGE = FieldId80;
    public static final Integer SCANNER_EXCLUDED = FieldId81;
    public static final Integer RTT_LAST = FieldId11;
    public static final Integer ROW_ID = FieldId82;
    public static final Integer REUTERS2 = FieldId83;
    public static final Integer REMAINING = FieldId84;
    public static final Integer QUANTITY = FieldId85;
    public static final Integer PriceIncrementPrecision = FieldId86;
    public static final Integer PRICE_RULE = FieldId87;
    public static final Integer PREV_MARKET_VALUE = FieldId88;
    /**
     * Open_221 is 221, while OPEN and OPEN_PRICE are 95.
     */
    public static final Integer Open_221 = Integer.valueOf(221);
    public static final Integer OTHER_FEE_LIST = FieldId89;
    public static final Integer ORDER_ID = FieldId90;
    public static final Integer OPT_IMPL_VOL = FieldId44;
    public static final Integer OPTVOLM24004 = Integer.valueOf(24004);
    public static final Integer OPTION_POSITION = FieldId91;
    public static final Integer OPTION_EXERCISE_ZIGZAG = FieldId92;
    public static final Integer OPTION_EXERCISE_SHORT_DESCRIPTION = FieldId93;
    public static final Integer OPTION_EXERCISE_EXPIRATION = FieldId94;
    public static final Integer OPTIONIMPVOLATILITY = FieldId44;
    public static final Integer OPEN_PRICE = FieldId95;
    public static final Integer OPEN_INTEREST = FieldId96;
    public static final Integer OPEN = FieldId95;
    public static final Integer NEWS = FieldId97;
    /**
     * NAME is 618, while COMPANY_NAME is 4.
     */
    public static final Integer NAME = FieldId618;
    public static final Integer Mark_Price_220 = Integer.valueOf(220);
    public static final Integer MarkYield_228 = FieldId228;
    public static final Integer MONEYNESS = FieldId98;
    public static final Integer MARK_PRICE = FieldId100;
    public static final Integer MARKET_VALUE = FieldId102;
    public static final Integer MARKET_CAP = FieldId103;
    public static final Integer L_VOLUME = FieldId5;
    public static final Integer L_VALUE_AVG_VOLUME = FieldId157;
    public static final Integer L_TIME_ZONE = FieldId67;
    public static final Integer L_PROBABILITY_MAX_RETURN = FieldId158;
    public static final Integer L_OPTION_IMPLIED_VOL = FieldId44;
    public static final Integer L_OPTION_HISTORICAL_VOL = FieldId160;
    /**
     * LOW, L_LOW and DAY_LOW are 161; HIGH, L_HIGH and DAY_HIGH are 164.
     */
    public static final Integer L_LOW = FieldId161;
    public static final Integer L_LAST_SIZE = FieldId163;
    public static final Integer L_HIGH = FieldId164;
    /**
     * L_COST is 162, which secondaryFieldIds lists as FieldId162.
     */
    public static final Integer L_COST = FieldId162;
    public static final Integer L_AVG_VOLUME = FieldId165;
    public static final Integer LOW = FieldId161;
    public static final Integer LOCALE = FieldId166;
    public static final Integer LISTING_EXCHANGE = FieldId169;
    public static final Integer LIMIT_PRICE = FieldId170;
    public static final Integer LAST_UPDATE = FieldId171;
    public static final Integer LAST_NBBO_EXCHANGE = FieldId172;
    public static final Integer LAST_NBBO = FieldId173;
    public static final Integer LAST = FieldId11;
    public static final Integer LABEL = FieldId175;
    public static final Integer ImpactRefFront = FieldId177;
    public static final Integer IV_CHANGE = FieldId181;
    public static final Integer IS_EVENT_TRADING = FieldId182;
    public static final Integer IN_THE_MONEY = FieldId183;
    public static final Integer IMPLIED_VOLATILITY = FieldId44;
    public static final Integer IMPACT_VALUE_TYPE = FieldId184;
    public static final Integer IMPACT_VALUES_ALIGNMENT = FieldId185;
    public static final Integer IMPACT_KEY_RISKS = FieldId180;
    public static final Integer IMPACT_FIELD = FieldId186;
    public static final Integer IMPACT_EFFECT = FieldId224;
    public static final Integer HistVolatility = FieldId160;
    public static final Integer HIGH = FieldId164;
    /**
     * FieldIdLastSize, L_LAST_SIZE and FIELD_LAST_SIZE share 163.
     */
    public static final Integer FieldIdLastSize = FieldId163;
    public static final Integer FORECAST = FieldId231;
    public static final Integer FLAGGED = FieldId249;
    public static final Integer FIN_LENS_ALIGNMENT_BACKGROUND = FieldId253;
    public static final Integer FILL_PRICE = FieldId280;
    public static final Integer FILLED = FieldId424;
    public static final Integer FIELD_VWAP = FieldId426;
    public static final Integer FIELD_VOLUME = FieldId5;
    public static final Integer FIELD_UNDERLYING_CONID = FieldId432;
    public static final Integer FIELD_UNDERLYING_ASSET_CODE = FieldId437;
    public static final Integer FIELD_TRADING_PERIOD_PERCENT_CHANGE = FieldId447;
    public static final Integer FIELD_TRADING_PERIOD_CHANGE = FieldId448;
    public static final Integer FIELD_TOTAL_DIVIDENDS = FieldId450;
    public static final Integer FIELD_SYMBOL = FieldId3;
    public static final Integer FIELD_STRIKE = FieldId451;
    public static final Integer FIELD_SHORT_TERM_YIELD = FieldId452;
    public static final Integer FIELD_SHORTABLE_SHARES = FieldId453;
    /**
     * FIELD_SHORTABLE and FIELD_SHORTABLE_UI are both 45, while FIELD_SHORTABLE_SHARES is 453.
     */
    public static final Integer FIELD_SHORTABLE = FieldId45;
    public static final Integer FIELD_RIGHT = FieldId456;
    public static final Integer FIELD_PRICE = FieldId13;
    public static final Integer FIELD_PERCENT_CHANGE = FieldId7;
    public static final Integer FIELD_MONOLITH = FieldId465;
    public static final Integer FIELD_LISTING_EXCHANGE = FieldId169;
    public static final Integer FIELD_LAST_YIELD = FieldId469;
    public static final Integer FIELD_LAST_TRADE_DATE = FieldId471;
    public static final Integer FIELD_LAST_SIZE = FieldId163;
    public static final Integer FIELD_LAST = FieldId11;
    public static final Integer FIELD_ID_617 = FieldId617;
    public static final Integer FIELD_ID_590 = FieldId590;
    public static final Integer FIELD_ID_455 = FieldId455;
    public static final Integer FIELD_ID_230 = FieldId230;
    public static final Integer FIELD_ID_18 = FieldId18;
    public static final Integer FIELD_ID_14 = FieldId14;
    public static final Integer FIELD_FEE_RATE = FieldId472;
    public static final Integer FIELD_EX_DIVIDEND_DATE = FieldId473;
    public static final Integer FIELD_EXPIRATION_DATE = FieldId474;
    /**
     * DIVIDEND_YIELD and FIELD_DIVIDEND_YIELD share 475.
     */
    public static final Integer FIELD_DIVIDEND_YIELD = FieldId475;
    public static final Integer FIELD_COMPANY_NAME = FieldId4;
    public static final Integer FIELD_CLOSE = FieldId30;
    public static final Integer FIELD_CHANGE = FieldId464;
    public static final Integer FIELD_BID_SIZE = FieldId42;
    public static final Integer FIELD_ASK_SIZE = FieldId43;
    public static final Integer FIELD_ASK_PRICE = FieldId23;
    public static final Integer FIELD_ALT_SYMBOL = FieldId476;
    /**
     * Every id of primaryFieldIds except 48 also has an F name in this run.
     */
    public static final Integer F578 = FieldId578;
    public static final Integer F565 = FieldId565;
    public static final Integer F51 = FieldId51;
    public static final Integer F478 = FieldId478;
    public static final Integer F470 = FieldId470;
    public static final Integer F46 = FieldId46;
    public static final Integer F2 = FieldId2;
    public static final Integer F19 = FieldId19;
    public static final Integer F18 = FieldId18;
    public static final Integer F17 = FieldId17;
    public static final Integer F16 = FieldId16;
    public static final Integer F15 = FieldId15;
    public static final Integer F14 = FieldId14;
    public static final Integer F1 = FieldId1;
    public static final Integer F0 = FieldId0;
    public static final Integer EXTENDED_LAST_PRICE = FieldId477;
    public static final Integer EXTENDED_CHANGE_PRICE = FieldId101;
    public static final Integer EXTENDED_CHANGE_PERCENT = FieldId650;
    public static final Integer EXPIRY = FieldId479;
    public static final Integer EXERCISE = FieldId480;
    public static final Integer EXCHANGE = FieldId466;
    public static final Integer EVENTS = FieldId467;
    public static final Integer ESG = FieldId468;
    public static final Integer END_TIME = FieldId562;
    public static final Integer EARNINGS = FieldId563;
    public static final Integer DIVIDEND_YIELD = FieldId475;
    public static final Integer DIVIDEND_DATE = FieldId564;
    public static final Integer DIVIDEND_AMOUNT = FieldId566;
    public static final Integer DIVIDENDS = FieldId567;
    public static final Integer DISPLAY_TERTIARY = FieldId568;
    public static final Integer DISPLAY_SECONDARY = FieldId569;
    public static final Integer DISPLAY_PRIMARY = FieldId570;
    public static final Integer DETAILS_FLAGGED = FieldId572;
    public static final Integer DEFAULT_FIELD = FieldId573;
    public static final Integer DAY_LOW = FieldId161;
    public static final Integer DAY_HIGH = FieldId164;
    public static final Integer DAYS_LTD = FieldId575;
    public static final Integer DAILY_PNL = FieldId577;
    public static final Integer COST_BASIS = FieldId579;
    public static final Integer CONTRACT_DESCRIPTION_4 = FieldId580;
    public static final Integer CONTRACT_DESCRIPTION_2 = FieldId586;
    public static final Integer CONTRACT_DESCRIPTION_1 = FieldId589;
    public static final Integer CONTRACT_DESCRIPTION = FieldId591;
    public static final Integer COMPLETION_STATUS = FieldId602;
    public static final Integer COMMISSION = FieldId615;
    public static final Integer CLOSE_PRICE = FieldId30;
    public static final Integer CHANGE_PRICE = FieldId464;
    public static final Integer CASH_QUANTITY = FieldId616;
    /**
     * The Integer.valueOf constants from here down take 10001 to 10018 in declaration order, and
     * FieldIdStockExtra takes 10019, above every FieldId; a mask holding 10019 needs 1254 bytes
     * from BitMask.fromIds.
     */
    public static final Integer CALENDAR_DAYS_TO_LTD = Integer.valueOf(10001);
    public static final Integer CALENDAR_DAYS = Integer.valueOf(10002);
    public static final Integer CACHE_KEY = Integer.valueOf(10003);
    public static final Integer B_SIZE = FieldId42;
    public static final Integer BREAK_EVEN_DETAILS = Integer.valueOf(10004);
    public static final Integer BREAK_EVEN_BID = Integer.valueOf(10005);
    public static final Integer BREAK_EVEN_ASK = Integer.valueOf(10006);
    public static final Integer BREAK_EVEN = Integer.valueOf(10007);
    public static final Integer BOND_YIELD = Integer.valueOf(10008);
    public static final Integer BOND_RATING = Integer.valueOf(10009);
    public static final Integer BOND_MATURITY = Integer.valueOf(10010);
    public static final Integer BOND_COUPON = Integer.valueOf(10011);
    public static final Integer BID_NBBO = Integer.valueOf(10012);
    public static final Integer BID_ASK = Integer.valueOf(10013);
    /**
     * AVG_VOLUME, AVG_DAILY_VOLUME and L_AVG_VOLUME share 165, while L_VALUE_AVG_VOLUME is 157.
     */
    public static final Integer AVG_VOLUME = FieldId165;
    public static final Integer AVG_DAILY_VOLUME = FieldId165;
    public static final Integer AVGPRICE = FieldId31;
    public static final Integer ASK_NBBO = Integer.valueOf(10014);
    public static final Integer ALIAS = Integer.valueOf(10015);
    public static final Integer ACTIVE = Integer.valueOf(10016);
    public static final Integer ACTION = Integer.valueOf(10017);
    public static final Integer ACCOUNT_ID = Integer.valueOf(10018);
    /** The extra field of a stock's expanded row (ExpandedRowSubscription); next free id of the 100xx set. */
    public static final Integer FieldIdStockExtra = Integer.valueOf(10019);

    /**
     * A mutable ArrayList copy of ids 0 to 13, so callers can add to it. The two lists below are
     * fixed-size Arrays.asList views: set works on them, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List allFieldIds = new ArrayList(Arrays.asList(new Integer[] {FieldId0, FieldId1, FieldId2, FieldId3, FieldId4, FieldId5, FieldId6,
            FieldId7, FieldId8, FieldId9, FieldId10, FieldId11, FieldId12, FieldId13}));
    /**
     * Id 48, FA_DELTA, opens both this list and secondaryFieldIds, and 478 appears in both as
     * well.
     */
    public static final List primaryFieldIds = Arrays.asList(
            new Integer[] {FieldId48, FieldId14, FieldId18, FieldId15, FieldId16, FieldId51, FieldId19, FieldId478, FieldId565, FieldId17});
    public static final List secondaryFieldIds = Arrays.asList(new Integer[] {FieldId48, FieldId162, FieldId478});

    /**
     * Filled by the constructor with one entry per id, later instances replacing earlier ones.
     */
    public static final HashMap instancesById = new HashMap();
    /**
     * Must stay above the static block, which fills it during class initialization.
     */
    public static final HashMap namesById = new HashMap();
    /**
     * Shared by every MarketDataField and incremented once per instance through nextInstanceIndex.
     */
    public static int instanceCounter = 0;

    // Maps the value of every public static final Integer constant to its field name
    static {
        // getDeclaredFields returns fields in no specified order, so for an id with several names
        // the name stored is whichever comes last; the type check skips the List, HashMap and int
        // members.
        for (Field field : MarketDataField.class.getDeclaredFields()) {
            if (field.getType().equals(Integer.class)) {
                int modifiers = field.getModifiers();
                if ((Modifier.isPublic(modifiers)) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
                    try {
                        // get(null) is enough because every field reaching here is static.
                        Integer id = (Integer) field.get(null);
                        namesById.put(id, field.getName());
                    } catch (IllegalAccessException e) {
                        MessageUtils.logDebug("Can't get value of market data field " + field.getName() + " due IllegalAccessException");
                    }
            }
        }
    }
    /**
     * Assigned after IntValue's constructor runs and before this class's constructor body, so the
     * first instance gets 0, the next 1, and so on.
     */
    public int instanceIndex = nextInstanceIndex();

    public MarketDataField(Integer id, String name) {
        super(id, name);
        // Registration overwrites, so building a second field for an id makes forId return the
        // newer one.
        instancesById.put(id, this);
    }

    /**
     * On a miss it builds a field named dynamic_field_ plus the id, e.g. dynamic_field_9977. The
     * constructor registers it, so later calls for that id return the same instance.
     */
    public static MarketDataField forId(Integer id) {
        MarketDataField field = (MarketDataField) instancesById.get(id);
        if (field == null) {
            return new MarketDataField(id, "dynamic_field_" + id);
        }
        return field;
    }

    /**
     * Compares as sets with a size check: both empty is no difference, and exactly one empty is a
     * difference. Duplicates can hide a difference: [1, 1, 2] and [1, 2, 2] have equal size and
     * contain each other, so they count as the same.
     */
    public static boolean idsDiffer(Collection first, Collection second) {
        if (MessageUtils.isEmptyCollection(first) && MessageUtils.isEmptyCollection(second)) {
            return false;
        }
        if (MessageUtils.isEmptyCollection(first) ^ MessageUtils.isEmptyCollection(second)) {
            return true;
        }
        return first.size() != second.size() || !first.containsAll(second) || !second.containsAll(first);
    }

    public static boolean fieldsDiffer(IntFlags lhs, IntFlags rhs) {
        return idsDiffer(lhs.getValues(), rhs.getValues());
    }

    /**
     * Returns null for an id no constant declares, e.g. 52, and also for dynamic fields made by
     * forId, since the map is built only at class load.
     */
    public static String nameOf(int fieldId) {
        return (String) namesById.get(Integer.valueOf(fieldId));
    }

    public int nextInstanceIndex() {
        return instanceCounter++;
    }
}
