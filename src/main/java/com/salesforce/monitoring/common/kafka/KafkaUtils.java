/*
 * Static factories that build String consumers and producers from caller-supplied Properties,
 * which must name the deserializers or serializers because these constructors take none.
 */
package com.salesforce.monitoring.common.kafka;

import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;

public class KafkaUtils {

    public static KafkaConsumer<String, String> createStringConsumer(Properties consumerProps) {
        return new KafkaConsumer<>(consumerProps);
    }

    public static KafkaProducer<String, String> createStringProducer(Properties producerProps)  {
        return new KafkaProducer<>(producerProps);
    }

}
