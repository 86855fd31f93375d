package ib;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Static front for Kotlin's SequencesKt. Each method forwards its arguments unchanged.
 */
public final class Sequences {

    public static Sequence map(Sequence seq, Function1 trf){
        return SequencesKt.map(seq,trf);
    }

    public static List toList(Sequence seq){
        return SequencesKt.toList(seq);
    }

    public static Iterable asIterable(Sequence seq){
        return SequencesKt.asIterable(seq);
    }

    public static Sequence drop(Sequence seq, int count){
        return SequencesKt.drop(seq, count);
    }

    /**
     * The arguments are passed on in the same order; a set bit of mask (1 separator, 2 prefix, 4 postfix,
     * 8 limit, 16 truncated, 32 trf) takes Kotlin's default instead, as joinToString$default does.
     */
    public static String joinToString(
            Sequence seq,
            CharSequence separator,
            CharSequence prefix,
            CharSequence postfix,
            int limit,
            CharSequence truncated,
            Function1 trf,
            int mask,
            Object handler
    ){
        return SequencesKt.joinToString(seq, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated, (mask & 32) != 0 ? null : trf);
    }
}
