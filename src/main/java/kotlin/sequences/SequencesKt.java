/*
 * Static forwarders for sequence helpers. Each passes its arguments unchanged to
 * SequencesKt__SequencesKt, SequencesKt__SequenceBuilderKt or SequencesKt___SequencesKt; the last
 * of these is also this class's superclass.
 */
package kotlin.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class SequencesKt extends SequencesKt___SequencesKt {
    public static Sequence asSequence(Iterator it) {
        return SequencesKt__SequencesKt.asSequence(it);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequencesKt___SequencesKt.asIterable(sequence);
    }

    public static Iterator iterator(Function2 block) {
        return SequencesKt__SequenceBuilderKt.iterator(block);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt___SequencesKt.toList(sequence);
    }

    /**
     * Lazy, as Kotlin sequences are: transform runs only while the result is iterated, for example
     * by toList.
     */
    public static Sequence map(Sequence sequence, Function1 transform) {
        return SequencesKt___SequencesKt.map(sequence, transform);
    }
}
