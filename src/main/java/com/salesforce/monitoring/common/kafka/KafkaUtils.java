package com.salesforce.monitoring.common.kafka;

import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;

public class KafkaUtils {

    /**
     * The properties must name the key and value deserializers; the String type here is not
     * checked against them.
     */
    public static KafkaConsumer<String, String> createStringConsumer(Properties consumerProps) {
        KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<>(consumerProps);
        return kafkaConsumer;
    }

    public static KafkaProducer<String, String> createStringProducer(Properties producerProps)  {
        KafkaProducer<String, String> kafkaProducer = new KafkaProducer<>(producerProps);
        return kafkaProducer;
    }

}
