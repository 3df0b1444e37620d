/*
 * Receives the partition collections that the rebalance listener forwards to every registered
 * observer on assignment and revocation.
 */
package com.salesforce.monitoring.common.kafka;

import java.util.Collection;

import org.apache.kafka.common.TopicPartition;

public interface IRebalanceObserver {

    void onPartitionsAssigned(Collection<TopicPartition> partitions);

    void onPartitionsRevoked(Collection<TopicPartition> partitions);
}
