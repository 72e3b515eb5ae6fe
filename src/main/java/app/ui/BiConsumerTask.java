/*
 * Defers one call to a two-argument consumer so two fixed ints can be posted as a Runnable; the
 * ints are boxed when passed to accept.
 */
package app.ui;

import java.util.function.BiConsumer;

public final class BiConsumerTask implements Runnable{
    public final BiConsumer consumer; public final int first; public final int second;

    public BiConsumerTask(ConnectionCountConsumer consumer, int first, int second) {
        this.consumer = consumer;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run(){
        consumer.accept(first, second);
    }
}
