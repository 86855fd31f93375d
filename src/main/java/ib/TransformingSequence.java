package ib;

import java.util.Iterator;

import db.Transformer;
import eb.Checks;
import fb.MappedMarker;

/**
 * Lazy mapping view: each element is transformed only when it is requested.
 */
public final class TransformingSequence<T, R> implements Sequence<R> {

    public static final Sequence getSequence(final TransformingSequence $this) {
        return $this.sequence;
    }

    public static final Transformer getTransformer(final TransformingSequence $this) {
        return $this.transformer;
    }

    private final Sequence<T> sequence;

    private final Transformer<T, R> transformer;

    @Override
    public Iterator<R> iterator(){
        final class TransformingIterator implements Iterator<R>, MappedMarker {
            private final Iterator<T> iterator = TransformingSequence.getSequence(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override
            public R next() {
                // The transformer runs on every next call and results are not cached, so iterating
                // twice calls it twice per element. hasNext never calls it.
                Object result = getTransformer(TransformingSequence.this).invoke(this.iterator.next());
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
     * Both arguments go through Checks.checkParameter before they are stored.
     */
    public TransformingSequence(Sequence<? extends T> sequence, Transformer<? super T, ? extends R> transformer) {
        super();
        Checks.checkParameter(sequence, "sequence");
        Checks.checkParameter(transformer, "transformer");
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (Transformer<T, R>) transformer;
    }
}
