/*
 * Integration tests against a one-node KRaft Kafka cluster that runs inside the JVM. The cluster
 * starts once before all tests, and a shared Admin client creates topics and reads committed group
 * offsets. One test drives KafkaConsumerManager on its own thread: records reach the handler,
 * refused ones are delivered again, and only processed offsets with no gap are committed. Another
 * shuts a manager down before its first poll, and a third sends string and JSON records through
 * KafkaStringProducer. Each test uses its own topic and group names, so the shared cluster needs
 * no reset between tests.
 */
package com.salesforce.monitoring.common.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against a single-node KRaft broker started in this JVM on loopback.
 */
class KafkaTest {

    /**
     * Static, so one cluster and one Admin client serve every test.
     */
    private static KafkaClusterTestKit cluster;
    private static Admin admin;

    @BeforeAll
    static void startBroker() throws Exception {
        // One combined node is both broker and controller. The offsets topic normally wants three
        // replicas, so its replication factor is set to 1 to let group commits work on one broker.
        // A zero rebalance delay gives the first consumer in a group its partitions without
        // waiting.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build();
        // KRaft storage must be formatted before the node starts.
        cluster.format();
        cluster.startup();
        // Blocks until the broker is ready, so bootstrapServers can be used at once.
        cluster.waitForReadyBrokers();
        admin = Admin.create(Map.of("bootstrap.servers", cluster.bootstrapServers()));
    }

    @AfterAll
    static void stopBroker() throws Exception {
        admin.close();
        cluster.close();
    }

    static void createTopic(String topic, int partitions) throws Exception {
        // One replica to match the single broker. get() blocks until the topic exists, so
        // producing and consuming right after do not race its creation.
        admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
    }

    static Properties consumerProps(String group) {
        Properties props = new Properties();
        props.put("bootstrap.servers", cluster.bootstrapServers());
        props.put("group.id", group);
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        // Auto commit is off, so only the manager's own commits move the group's offset. earliest
        // lets a new group read records sent before it joined.
        props.put("enable.auto.commit", "false");
        props.put("auto.offset.reset", "earliest");
        return props;
    }

    static KafkaStringProducer producer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", cluster.bootstrapServers());
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        // Records wait up to 200 ms to be batched, so records sent just before shutdown reach the
        // broker only because shutdown flushes them.
        props.put("linger.ms", "200");
        return new KafkaStringProducer(KafkaUtils.createStringProducer(props));
    }

    /**
     * A committed offset names the next record to read: after r0..r2 it is 3. Partition 0 only; -1
     * when the group has no commit for it.
     */
    static long committed(String group, String topic) throws Exception {
        OffsetAndMetadata offset = admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get()
                .get(new TopicPartition(topic, 0));
        return offset == null ? -1 : offset.offset();
    }

    /**
     * Polls every 50 ms and fails with "timed out" after 30 s.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void consumerHandsOnRecordsRetriesRefusedOnesAndCommitsProcessedOffsets() throws Exception {
        createTopic("events", 1);
        List<String> handled = new CopyOnWriteArrayList<>();
        List<ConsumerRecord<String, String>> accepted = new CopyOnWriteArrayList<>();
        CountDownLatch assigned = new CountDownLatch(1);
        // A one-element array, so the lambda can change the flag.
        boolean[] refusedOnce = { false };

        @SuppressWarnings("unchecked")
        IKafkaMessageHandler handler = record -> {
            handled.add((String) record.value());
            if ("r1".equals(record.value()) && !refusedOnce[0]) {
                refusedOnce[0] = true;
                return false;
            }
            accepted.add((ConsumerRecord<String, String>) record);
            return true;
        };
        // The manager commits processed offsets every 100 ms.
        KafkaConsumerManager manager = new KafkaConsumerManager.Builder()
                .kafkaConsumer(KafkaUtils.createStringConsumer(consumerProps("group-a")))
                .topic("events").consumerGroupId("group-a").messageHandler(handler).commitOffsetInterval(100).build();
        // The latch opens once partition 0 of events is assigned, so records are sent only after
        // the manager owns the partition.
        manager.addPartitionRebalanceObserver(new IRebalanceObserver() {
            @Override
            public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                if (partitions.contains(new TopicPartition("events", 0))) {
                    assigned.countDown();
                }
            }

            @Override
            public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            }
        });
        // The manager is a Runnable whose polling loop runs on this thread until it is shut down.
        Thread thread = new Thread(manager);
        thread.start();
        assertTrue(assigned.await(30, TimeUnit.SECONDS));

        KafkaStringProducer producer = producer();
        for (int i = 0; i < 5; i++) {
            producer.insert("events", "r" + i);
        }
        producer.shutdown();
        waitUntil(() -> accepted.size() == 5);
        // The refused r1 is handed over again before r2, so the log has six entries while accepted
        // has five.
        assertEquals(List.of("r0", "r1", "r1", "r2", "r3", "r4"), handled);

        // r3 is not processed yet: only r0..r2 may be committed
        for (ConsumerRecord<String, String> record : accepted) {
            if (!"r3".equals(record.value())) {
                manager.updateProcessedRecord(record);
            }
        }
        // r4 is processed, but the gap at r3 holds the commit at 3.
        waitUntil(() -> call(() -> committed("group-a", "events")) == 3);
        Thread.sleep(300);
        // 300 ms spans three commit intervals and the offset still has not passed the gap.
        assertEquals(3, committed("group-a", "events"));
        // accepted holds r0..r4 in order, so index 3 is r3. That closes the gap and lets the
        // commit reach 5.
        manager.updateProcessedRecord(accepted.get(3));
        waitUntil(() -> call(() -> committed("group-a", "events")) == 5);

        manager.shutdown(10_000);
        thread.join(10_000);
        assertFalse(thread.isAlive());
        // After shutdown, getPartitions throws IllegalStateException.
        assertThrows(IllegalStateException.class, manager::getPartitions);

        // the group resumes after the last processed record
        KafkaStringProducer more = producer();
        more.insert("events", "r5");
        more.shutdown();
        // A new consumer in group-a starts at committed offset 5, so it sees only r5 and none of
        // the earlier records. It polls until it gets something or 30 s pass.
        try (KafkaConsumer<String, String> again = KafkaUtils.createStringConsumer(consumerProps("group-a"))) {
            again.subscribe(List.of("events"));
            List<String> values = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30_000;
            while (values.isEmpty() && System.currentTimeMillis() < deadline) {
                again.poll(Duration.ofMillis(200)).forEach(record -> values.add(record.value()));
            }
            assertEquals(List.of("r5"), values);
        }
    }

    @Test
    void aConsumerShutDownBeforeItsFirstPollStopsAndLaterShutdownsReturnAtOnce() throws Exception {
        createTopic("quiet", 1);
        KafkaConsumerManager manager = new KafkaConsumerManager.Builder()
                .kafkaConsumer(KafkaUtils.createStringConsumer(consumerProps("group-q")))
                .topic("quiet").consumerGroupId("group-q").messageHandler(record -> true).build();
        // shut down before the polling thread runs: nothing is assigned yet
        manager.shutdown(1);
        // The run loop starts after shutdown was already called and must end on its own, which the
        // join then checks.
        Thread thread = new Thread(manager);
        // As a daemon thread it cannot keep the JVM alive if the run loop fails to end.
        thread.setDaemon(true);
        thread.start();
        thread.join(10_000);
        assertFalse(thread.isAlive());

        long begin = System.currentTimeMillis();
        manager.gracefulShutdown(10_000);
        // A second shutdown on a manager that has already stopped returns well within its 10 s
        // allowance.
        assertTrue(System.currentTimeMillis() - begin < 5_000);
    }

    @Test
    void producerSendsStringAndJsonRecordsToTopicsAndPartitions() throws Exception {
        // Two partitions: the inserts with no partition may land on either one, so those records
        // are only checked with anyMatch.
        createTopic("metrics", 2);
        KafkaStringProducer producer = producer();
        JsonObject json = new JsonObject();
        json.addProperty("cpu", 3);
        JsonObject partitioned = new JsonObject();
        partitioned.addProperty("part", 1);
        producer.insert("metrics", "plain");
        // A JsonObject is sent as its JSON text, {"cpu":3}.
        producer.insert("metrics", json);
        producer.insert("metrics", 1, "p-first");
        producer.insert("metrics", 1, partitioned);
        // linger.ms holds the records: shutdown must flush them
        producer.shutdown();

        try (KafkaConsumer<String, String> consumer = KafkaUtils.createStringConsumer(consumerProps("reader"))) {
            List<TopicPartition> partitions = List.of(new TopicPartition("metrics", 0), new TopicPartition("metrics", 1));
            // assign plus seekToBeginning reads both partitions from the start without joining a
            // group or committing.
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            List<ConsumerRecord<String, String>> records = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30_000;
            while (records.size() < 4 && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
            assertEquals(4, records.size());
            assertTrue(records.stream().anyMatch(r -> r.value().equals("plain")));
            assertTrue(records.stream().anyMatch(r -> r.value().equals("{\"cpu\":3}")));
            // Records sent to partition 1 keep their send order. The filter drops the
            // unpartitioned records in case they also landed on partition 1.
            assertEquals(List.of("p-first", "{\"part\":1}"), records.stream()
                    .filter(r -> r.partition() == 1 && (r.value().startsWith("p-") || r.value().contains("part")))
                    .map(ConsumerRecord::value).toList());
        }
    }

    /**
     * A supplier that may throw checked exceptions.
     */
    interface Call<T> {
        T get() throws Exception;
    }

    /**
     * Wraps a checked exception in IllegalStateException, so committed can be called inside
     * BooleanSupplier lambdas.
     */
    static <T> T call(Call<T> call) {
        try {
            return call.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
