package app.flags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.MessageUtils;

public class MarketDataField extends IntValue {
    public static final Integer FieldId0 = Integer.valueOf(0), FieldId1 = Integer.valueOf(1), FieldId2 = Integer.valueOf(2), FieldId3 = Integer.valueOf(3),
            FieldId4 = Integer.valueOf(4), FieldId5 = Integer.valueOf(5), FieldId6 = Integer.valueOf(6), FieldId7 = Integer.valueOf(7), FieldId464 = Integer.valueOf(464);
    public static final Integer FieldId8 = Integer.valueOf(8), FieldId9 = Integer.valueOf(9), FieldId10 = Integer.valueOf(10), FieldId11 = Integer.valueOf(11),
            FieldId12 = Integer.valueOf(12), FieldId13 = Integer.valueOf(13), FieldId14 = Integer.valueOf(14), FieldId15 = Integer.valueOf(15),
            FieldId16 = Integer.valueOf(16), FieldId17 = Integer.valueOf(17), FieldId18 = Integer.valueOf(18), FieldId19 = Integer.valueOf(19),
            FieldId20 = Integer.valueOf(20), FieldIdAlias0 = FieldId0, FieldId23 = Integer.valueOf(23);
    public static final Integer FieldId27 = Integer.valueOf(27), FieldId28 = Integer.valueOf(28), FieldId29 = Integer.valueOf(29), FieldId30 = Integer.valueOf(30),
            FieldId31 = Integer.valueOf(31), FieldId32 = Integer.valueOf(32), FieldId33 = Integer.valueOf(33), FieldId34 = Integer.valueOf(34),
            FieldId35 = Integer.valueOf(35), FieldId36 = Integer.valueOf(36), FieldId37 = Integer.valueOf(37), FieldId38 = Integer.valueOf(38),
            FieldId39 = Integer.valueOf(39), FieldId40 = Integer.valueOf(40), FieldId41 = Integer.valueOf(41), FieldId42 = Integer.valueOf(42),
            FieldId43 = Integer.valueOf(43), FieldId44 = Integer.valueOf(44);
    public static final Integer FieldId45 = Integer.valueOf(45), FieldId46 = Integer.valueOf(46), FieldId47 = Integer.valueOf(47), FieldId48 = Integer.valueOf(48),
            FieldId49 = Integer.valueOf(49), FieldId50 = Integer.valueOf(50), FieldId51 = Integer.valueOf(51), FieldId53 = Integer.valueOf(53),
            FieldId54 = Integer.valueOf(54), FieldId56 = Integer.valueOf(56), FieldId57 = Integer.valueOf(57), FieldId58 = Integer.valueOf(58),
            FieldId59 = Integer.valueOf(59), FieldId60 = Integer.valueOf(60), FieldId64 = Integer.valueOf(64);
    public static final Integer FieldId65 = Integer.valueOf(65), FieldId66 = Integer.valueOf(66), FieldId67 = Integer.valueOf(67), FieldId68 = Integer.valueOf(68),
            FieldId69 = Integer.valueOf(69), FieldId70 = Integer.valueOf(70), FieldId71 = Integer.valueOf(71), FieldId72 = Integer.valueOf(72),
            FieldId73 = Integer.valueOf(73), FieldId74 = Integer.valueOf(74), FieldId76 = Integer.valueOf(76), FieldId77 = Integer.valueOf(77),
            FieldId78 = Integer.valueOf(78), FieldId79 = Integer.valueOf(79), FieldId80 = Integer.valueOf(80), FieldId81 = Integer.valueOf(81),
            FieldId82 = Integer.valueOf(82), FieldId83 = Integer.valueOf(83), FieldId84 = Integer.valueOf(84), FieldId85 = Integer.valueOf(85);
    public static final Integer FieldId86 = Integer.valueOf(86), FieldId87 = Integer.valueOf(87), FieldId88 = Integer.valueOf(88), FieldId89 = Integer.valueOf(89),
            FieldId90 = Integer.valueOf(90), FieldId91 = Integer.valueOf(91), FieldId92 = Integer.valueOf(92), FieldId93 = Integer.valueOf(93),
            FieldId94 = Integer.valueOf(94), FieldId95 = Integer.valueOf(95), FieldId96 = Integer.valueOf(96), FieldId97 = Integer.valueOf(97),
            FieldId618 = Integer.valueOf(618), FieldId98 = Integer.valueOf(98), FieldId100 = Integer.valueOf(100);
    public static final Integer FieldId102 = Integer.valueOf(102), FieldId103 = Integer.valueOf(103), FieldId135 = Integer.valueOf(135),
            FieldId157 = Integer.valueOf(157), FieldId158 = Integer.valueOf(158), FieldId160 = Integer.valueOf(160), FieldId161 = Integer.valueOf(161),
            FieldId163 = Integer.valueOf(163), FieldId164 = Integer.valueOf(164), FieldId162 = Integer.valueOf(162), FieldId165 = Integer.valueOf(165),
            FieldId166 = Integer.valueOf(166), FieldId167 = Integer.valueOf(167), FieldId168 = Integer.valueOf(168);
    public static final Integer FieldId169 = Integer.valueOf(169), FieldId170 = Integer.valueOf(170), FieldId171 = Integer.valueOf(171),
            FieldId172 = Integer.valueOf(172), FieldId173 = Integer.valueOf(173), FieldId175 = Integer.valueOf(175), FieldId177 = Integer.valueOf(177),
            FieldId181 = Integer.valueOf(181), FieldId182 = Integer.valueOf(182), FieldId183 = Integer.valueOf(183), FieldId184 = Integer.valueOf(184),
            FieldId185 = Integer.valueOf(185), FieldId180 = Integer.valueOf(180), FieldId186 = Integer.valueOf(186), FieldId224 = Integer.valueOf(224),
            FieldId228 = Integer.valueOf(228);
    public static final Integer FieldId230 = Integer.valueOf(230), FieldId231 = Integer.valueOf(231), FieldId249 = Integer.valueOf(249),
            FieldId253 = Integer.valueOf(253), FieldId280 = Integer.valueOf(280), FieldId424 = Integer.valueOf(424), FieldId426 = Integer.valueOf(426),
            FieldId432 = Integer.valueOf(432), FieldId437 = Integer.valueOf(437), FieldId447 = Integer.valueOf(447), FieldId448 = Integer.valueOf(448),
            FieldId450 = Integer.valueOf(450), FieldId451 = Integer.valueOf(451), FieldId452 = Integer.valueOf(452);
    public static final Integer FieldId453 = Integer.valueOf(453), FieldId455 = Integer.valueOf(455), FieldId456 = Integer.valueOf(456),
            FieldId465 = Integer.valueOf(465), FieldId469 = Integer.valueOf(469), FieldId470 = Integer.valueOf(470), FieldId471 = Integer.valueOf(471),
            FieldId472 = Integer.valueOf(472), FieldId473 = Integer.valueOf(473), FieldId474 = Integer.valueOf(474), FieldId475 = Integer.valueOf(475),
            FieldId476 = Integer.valueOf(476), FieldId477 = Integer.valueOf(477), FieldId478 = Integer.valueOf(478);
    public static final Integer FieldId101 = Integer.valueOf(101), FieldId617 = Integer.valueOf(617), FieldId650 = Integer.valueOf(650),
            FieldId479 = Integer.valueOf(479), FieldId480 = Integer.valueOf(480), FieldId466 = Integer.valueOf(466), FieldId467 = Integer.valueOf(467),
            FieldId468 = Integer.valueOf(468), FieldId561 = Integer.valueOf(561), FieldId562 = Integer.valueOf(562), FieldId563 = Integer.valueOf(563),
            FieldId564 = Integer.valueOf(564);
    public static final Integer FieldId565 = Integer.valueOf(565), FieldId566 = Integer.valueOf(566), FieldId567 = Integer.valueOf(567),
            FieldId568 = Integer.valueOf(568), FieldId569 = Integer.valueOf(569), FieldId570 = Integer.valueOf(570), FieldId572 = Integer.valueOf(572),
            FieldId573 = Integer.valueOf(573), FieldId575 = Integer.valueOf(575), FieldId577 = Integer.valueOf(577), FieldId579 = Integer.valueOf(579),
            FieldId578 = Integer.valueOf(578), FieldId580 = Integer.valueOf(580), FieldId586 = Integer.valueOf(586), FieldId589 = Integer.valueOf(589);
    public static final Integer FieldId590 = Integer.valueOf(590), FieldId591 = Integer.valueOf(591), FieldId602 = Integer.valueOf(602),
            FieldId615 = Integer.valueOf(615), FieldId616 = Integer.valueOf(616);

    /**
     * Copied into an ArrayList so this list can grow, unlike the fixed-size Arrays.asList lists
     * below.
     */
    public static final List allFieldIds = new ArrayList(Arrays.asList(new Integer[] {FieldId0, FieldId1, FieldId2, FieldId3, FieldId4, FieldId5, FieldId6,
            FieldId7, FieldId8, FieldId9, FieldId10, FieldId11, FieldId12, FieldId13}));
    /**
     * Order is kept as written; it does not follow numeric id order.
     */
    public static final List primaryFieldIds = Arrays.asList(
            new Integer[] {FieldId48, FieldId14, FieldId18, FieldId15, FieldId16, FieldId51, FieldId19, FieldId478, FieldId565, FieldId17});
    public static final List secondaryFieldIds = Arrays.asList(new Integer[] {FieldId48, FieldId162, FieldId478});

    public static final HashMap instancesById = new HashMap();
    public static final HashMap namesById = new HashMap();
    public static int instanceCounter = 0;

    // Maps the value of every public static final Integer constant to its field name
    static {
        // The loop only reads constants, so it relies on every Integer constant above being
        // initialised before this block, which holds because they are declared earlier in the
        // class.
        for (Field field : MarketDataField.class.getDeclaredFields()) {
            if (field.getType().equals(Integer.class)) {
                int modifiers = field.getModifiers();
                if ((Modifier.isPublic(modifiers)) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
                    try {
                        Integer id = (Integer) field.get(null);
                        // Keys are the constant values, so FieldIdAlias0 and FieldId0 share key 0,
                        // and whichever field reflection visits last keeps the name; declaration
                        // order of getDeclaredFields is not guaranteed.
                        namesById.put(id, field.getName());
                    } catch (IllegalAccessException e) {
                        MessageUtils.logDebug("Can't get value of market data field " + field.getName() + " due IllegalAccessException");
                    }
            }
        }
    }
    /**
     * Instance indexes start at 0 and grow by one per constructed object, including the dynamic
     * ones created by forId; the counter is neither synchronized nor reset.
     */
    public int instanceIndex = nextInstanceIndex();

    public MarketDataField(Integer id, String name) {
        super(id, name);
        // Registering here means a later instance with the same id replaces the earlier one in
        // instancesById.
        instancesById.put(id, this);
    }

    /**
     * Returns the registered instance for the id, or creates and registers one named
     * "dynamic_field_<id>", so an id such as 999 yields "dynamic_field_999" and later calls return
     * that same object.
     */
    public static MarketDataField forId(Integer id) {
        MarketDataField field = (MarketDataField) instancesById.get(id);
        if (field == null) {
            return new MarketDataField(id, "dynamic_field_" + id);
        }
        return field;
    }

    /**
     * Null and empty count as equal to each other; when exactly one side is empty the sets differ.
     * Otherwise equal size plus mutual containment is required, so [1,1,2] against [1,2,2]
     * compares as equal despite different multiplicities.
     */
    public static boolean idsDiffer(Collection first, Collection second) {
        if (MessageUtils.isEmptyCollection(first) && MessageUtils.isEmptyCollection(second)) {
            return false;
        }
        // Exclusive or is true only when one side is empty and the other is not, after the
        // both-empty case returned above.
        if (MessageUtils.isEmptyCollection(first) ^ MessageUtils.isEmptyCollection(second)) {
            return true;
        }
        return first.size() != second.size() || !first.containsAll(second) || !second.containsAll(first);
    }

    public static boolean fieldsDiffer(IntFlags lhs, IntFlags rhs) {
        return idsDiffer(lhs.getValues(), rhs.getValues());
    }

    /**
     * Returns null for ids that have no public static final constant.
     */
    public static String nameOf(int fieldId) {
        return (String) namesById.get(Integer.valueOf(fieldId));
    }

    public int nextInstanceIndex() {
        return instanceCounter++;
    }
}
