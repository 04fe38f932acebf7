// Stand-in for the host platform's queue consumer: gets each message published on its queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId);
}
