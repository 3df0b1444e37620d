/*
 * Per-record callback; the consumer manager keeps offering a record until handleMessage returns
 * true.
 */
package com.salesforce.monitoring.common.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface IKafkaMessageHandler {

    boolean handleMessage(ConsumerRecord<?, ?> kafkaRecord);
}
