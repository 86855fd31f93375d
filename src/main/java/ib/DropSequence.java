/*
 * Lazily skips the first count elements of another Kotlin sequence and yields the rest. drop folds
 * further drops into one instance by adding the counts, and take hands off to SequencesKt. Each
 * call to iterator creates an independent DropIterator that does its skipping on the first hasNext
 * or next.
 */
package ib;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class DropSequence<T> implements Sequence<T>, DropTakeSequence<T> {

    /**
     * Static accessors that the local iterator class uses to reach the private fields.
     */
    public static final Sequence getSequence(final DropSequence $this) {
        return $this.sequence;
    }

    public static final int getCount(final DropSequence $this) {
        return $this.count;
    }

    private final Sequence<T> sequence;
    private final int count;


    @Override
    public Sequence<T> drop(int n) {
        // Example: count 3 followed by drop(2) gives one DropSequence over the source with count
        // 5; if the sum overflows, for example Integer.MAX_VALUE plus 1, this sequence is wrapped
        // with count n instead.
        final int newCount = this.count + n;
        return newCount < 0 ? new DropSequence<T>(this, n) : new DropSequence<T>(this.sequence, newCount);
    }

    @Override
    public Sequence<T> take(int n) {
        return SequencesKt.take(this, n);
    }

    @Override
    public Iterator<T> iterator() {
        final class DropIterator implements Iterator<T>, KMappedMarker {
            private final Iterator<T> iterator = DropSequence.getSequence(DropSequence.this).iterator();
            /**
             * Each iterator has its own counter, so every iteration skips again from the start.
             */
            private int left = DropSequence.getCount(DropSequence.this);

            // Skips the remaining elements that are to be dropped
            private final void skip() {
                // Stops early when the source runs out, so a count larger than the source yields
                // nothing.
                while(this.left > 0 && this.iterator.hasNext()) {
                    this.iterator.next();
                    --this.left;
                }

            }

            @Override
            public boolean hasNext() {
                this.skip();
                return this.iterator.hasNext();
            }

            @Override
            public T next() {
                this.skip();
                return this.iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new DropIterator();
    }

    public DropSequence(Sequence<? extends T> sequence, int count) {
        super();
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.sequence = (Sequence<T>) sequence;
        this.count = count;
        boolean valid = count >= 0;

        if (!valid) {
            String message = "count must be non-negative, but was " + count + '.';
            throw new IllegalArgumentException(message.toString());
        }
    }
}
