package ib;

import java.util.List;

import db.Transformer;

/**
 * Static front for SequencesBase. Each method forwards its arguments unchanged.
 */
public final class Sequences extends SequencesBase{

    public static Sequence map(Sequence seq, Transformer trf){
        return SequencesBase.map(seq,trf);
    }

    public static List toList(Sequence seq){
        return SequencesBase.toList(seq);
    }

    public static Iterable asIterable(Sequence seq){
        return SequencesBase.asIterable(seq);
    }

    public static Sequence drop(Sequence seq, int count){
        return SequencesBase.drop(seq, count);
    }

    /**
     * All nine arguments are passed on in the same order.
     */
    public static String joinToString(
            Sequence seq,
            CharSequence separator,
            CharSequence prefix,
            CharSequence postfix,
            int limit,
            CharSequence truncated,
            Transformer trf,
            int mask,
            Object handler
    ){
        return SequencesBase.joinToString(seq, separator, prefix, postfix, limit, truncated, trf, mask, handler);
    }
}
