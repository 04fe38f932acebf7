// Stand-in for the host platform's message queues: a publisher hands each message, on another thread, to a new
// instance of the consumer class registered for the queue in the mqconsumers.properties registries ("region.queue").
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.exception.KDBizException;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final ExecutorService delivery = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mq-consumer");
        t.setDaemon(true);
        return t;
    });
    private Properties consumers;

    public static MQFactory get() {
        return INSTANCE;
    }

    private synchronized String consumerOf(String region, String queue) {
        if (consumers == null) {
            consumers = new Properties();
            try {
                Enumeration<URL> files = MQFactory.class.getClassLoader().getResources("mqconsumers.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        consumers.load(in);
                    }
                }
            } catch (IOException e) {
                throw new KDBizException("Cannot read the queue registry: " + e.getMessage());
            }
        }
        String name = consumers.getProperty(region + "." + queue);
        if (name == null) {
            throw new KDBizException("No consumer for queue " + region + "." + queue);
        }
        return name;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String consumerClass = consumerOf(region, queue);
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                delivery.execute(() -> {
                    try {
                        MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
                        consumer.onMessage(message, UUID.randomUUID().toString());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create consumer " + consumerClass, e);
                    }
                });
            }

            @Override
            public void close() {
            }
        };
    }
}
