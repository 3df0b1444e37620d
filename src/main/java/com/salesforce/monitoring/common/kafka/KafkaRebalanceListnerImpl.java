/*
 * Forwards consumer rebalance callbacks to every registered observer, in the order they were
 * added, and logs the time of each event. The consumer passed to the constructor is not stored.
 * Kafka invokes these methods from within poll() on the consuming thread, so observers run on that
 * thread and a slow observer holds up polling.
 */
package com.salesforce.monitoring.common.kafka;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;

public class KafkaRebalanceListnerImpl implements ConsumerRebalanceListener {

    private static final Logger logger = LoggerFactory.getLogger(KafkaRebalanceListnerImpl.class);
    protected List<IRebalanceObserver> observerList = new ArrayList<>();

    public KafkaRebalanceListnerImpl(Consumer<?, ?> consumer) {
    }

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
        logger.info("OnPartitionRevoked, time = {}", System.currentTimeMillis());
        for (IRebalanceObserver observer: observerList) {
            observer.onPartitionsRevoked(partitions);
        }
    }

    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
        logger.info("onPartitionsAssigned, time = {}", System.currentTimeMillis());
        for (IRebalanceObserver observer: observerList) {
            observer.onPartitionsAssigned(partitions);
        }
    }

    public void addOberserver(IRebalanceObserver observer) {
        this.observerList.add(observer);
    }
}
