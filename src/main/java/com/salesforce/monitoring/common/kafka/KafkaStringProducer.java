/*
 * Sends string values to Kafka, either as given or from a JsonObject via toString(), to a topic or
 * to a fixed partition. Sending is asynchronous: insert returns once send() accepts the record,
 * and failures reported later reach KafkaProducerCallback, which only logs them. Exceptions thrown
 * while building or handing off a record are caught and logged, so insert never throws them to the
 * caller. shutdown flushes buffered records and then closes the producer.
 */
package com.salesforce.monitoring.common.kafka;

import com.google.gson.JsonObject;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaStringProducer {

    private static final Logger logger = LoggerFactory.getLogger(KafkaStringProducer.class);

    private Producer<String, String> producer = null;

    public KafkaStringProducer(Producer<String, String> producer) {
        this.producer  = producer;
    }

    public void insert(String topic, JsonObject record) {
        try {
            insert(topic, record.toString());
        } catch (Exception e) {
            logger.error("message= {Exception occurred while inserting record={} to Kafka topic= {}, exception= {}}", record, topic, e.getMessage(), e);
        }
    }

    public void insert(String topic, String record) {
        try {
            // No key and no partition are given, so the producer's partitioner chooses where the
            // record goes.
            ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, record);
            producer.send(producerRecord, new KafkaProducerCallback(producerRecord));
        } catch (Exception e) {
            logger.error("message= {Exception occurred while inserting record={} to Kafka topic= {}, exception= {}}", record, topic, e.getMessage(), e);
        }
    }

    public void insert(String topic, int partition, JsonObject record) {
        try {
            insert(topic, partition, record.toString());
        } catch (Exception e) {
            logger.error("message= {Exception occurred while inserting record={} to Kafka topic= {}, exception= {}}", record, topic, e.getMessage(), e);
        }
    }

    public void insert(String topic, int partition, String record) {
        try {
            // The key is null and the partition is fixed by the caller.
            ProducerRecord<String, String> producerRecord = new ProducerRecord<String, String> (topic, partition, null, record);
            producer.send(producerRecord, new KafkaProducerCallback(producerRecord));
        } catch (Exception e) {
            logger.error("message= {Exception occurred while inserting record={} to Kafka topic= {}, partition= {}, exception= {}}", record, topic, partition, e.getMessage(), e);
        }
    }

    public void shutdown() {
        // flush() blocks until buffered records finish sending, so records queued just before
        // shutdown are not left unsent when close() runs.
        producer.flush();
        producer.close();
    }

    private class KafkaProducerCallback implements Callback {

        /**
         * Kept so a failure reported later can be logged with the value, topic and timestamp of
         * the record that failed.
         */
        final ProducerRecord<?, ?> record;

        KafkaProducerCallback(ProducerRecord<?, ?> record) {
            this.record = record;
        }

        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception e) {
            // A non-null exception means the send failed; success produces no log.
            if(e != null)
                logger.error("message= {Exception occurred while inserting record={} to Kafka topic= {}, timestamp= {}, exception= {}}", record.value(), record.topic(), record.timestamp(), e.getMessage(), e);
        }
    }
}
