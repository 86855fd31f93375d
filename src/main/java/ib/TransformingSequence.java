/*
 * Lazily maps each element of a source sequence through a function. Each iterator wraps a fresh
 * source iterator and calls the transformer once per next, so nothing is cached and iterating
 * twice runs the function twice.
 */
package ib;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformingSequence<T, R> implements Sequence<R> {

    /**
     * Static accessors that the local iterator class uses to reach the private fields.
     */
    public static final Sequence getSequence(final TransformingSequence $this) {
        return $this.sequence;
    }

    public static final Function1 getFunction1(final TransformingSequence $this) {
        return $this.transformer;
    }

    private final Sequence<T> sequence;

    private final Function1<T, R> transformer;

    @Override
    public Iterator<R> iterator(){
        final class TransformingIterator implements Iterator<R>, KMappedMarker {
            private final Iterator<T> iterator = TransformingSequence.getSequence(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                // hasNext only consults the source and never calls the transformer.
                return this.iterator.hasNext();
            }

            @Override
            public R next() {
                // The cast to R is unchecked, so a function that returns another type fails only
                // where the caller uses the value.
                Object result = getFunction1(TransformingSequence.this).invoke(this.iterator.next());
                return (R) result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new TransformingIterator();

    }

    /**
     * Both arguments go through Intrinsics.checkNotNullParameter before they are stored.
     */
    public TransformingSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        super();
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }
}
