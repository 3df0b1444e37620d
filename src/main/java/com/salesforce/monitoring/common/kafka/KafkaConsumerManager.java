/*
 * Runs one Kafka consumer on a single thread. run() polls the subscribed topic and hands each
 * record to the message handler. When manual commit is on, the inner ManualOffsetCommitter marks
 * each record consumed at poll time and processed when another caller reports it through
 * updateProcessedRecord, and run() periodically commits, per partition, only the unbroken
 * processed prefix. shutdown and gracefulShutdown set the closed flag, wake the consumer and wait
 * on the consumer's monitor. They stop waiting when run() has committed, closed and notified, or
 * when the timeout ends. The Builder supplies the consumer and settings, and construction
 * subscribes at once.
 */
package com.salesforce.monitoring.common.kafka;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;

/***
 * KafkaConsumerManager abstract common code to read from Kafka topic
 * KafkaConsumer is not thread safe, need to have one consumer per thread
 * offset commit is manually controlled to commit offset only after message is successfully written
 */

public class KafkaConsumerManager implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerManager.class);

    protected final String topic;
    protected final String consumerGroupId;
    /**
     * Written by the shutdown methods on other threads and read by the run() thread; the atomic
     * makes the write visible without locking.
     */
    private final AtomicBoolean consumerClosed = new AtomicBoolean(false);
    // Set, under the consumer's monitor, once run() has closed the consumer
    private boolean pollingStopped = false;

    protected Consumer<?, ?> kafkaConsumer;
    protected boolean manualCommit = true;
    protected ManualOffsetCommitter offsetCommitter = null;
    protected KafkaRebalanceListnerImpl rebalanceListner = null;
    /**
     * Start of the current commit window; run() compares elapsed time against commitInterval, in
     * milliseconds.
     */
    private long lastCommitTime = System.currentTimeMillis();
    private int commitInterval = 1000;
    IKafkaMessageHandler messageHandler;

    /**
     * The builder must carry a consumer, because init() subscribes and the committer queries
     * partition metadata during construction.
     */
    KafkaConsumerManager(Builder builder) {
        this.topic = builder.topic;
        this.manualCommit = builder.manualCommit;
        this.commitInterval = builder.commitInterval;
        this.consumerGroupId = builder.consumerGroupId;
        this.messageHandler = builder.messageHandler;

        this.kafkaConsumer  = builder.kafkaConsumer;
        init();
    }

    /**
     * The committer reads the outer kafkaConsumer field, so it can only be created after the
     * constructor has assigned that field. Its constructor calls partitionsFor(topic), which fixes
     * the partition count from that moment on.
     */
    protected void init() {
        if (manualCommit) {
            offsetCommitter = new ManualOffsetCommitter();
            logger.info("Manual commit is enabled for topic= {}", topic);
        } else {
            logger.info("Manual commit is disabled for topic= {}", topic);
        }

        // Observers are attached later through addPartitionRebalanceObserver; the listener's
        // callbacks fire only inside poll() on the run() thread.
        rebalanceListner = new KafkaRebalanceListnerImpl(kafkaConsumer);

        kafkaConsumer.subscribe(Arrays.asList(topic), rebalanceListner);
    }

    @Override
    public void run() {
        // The thread name includes the topic, so log lines from several managers can be told
        // apart.
        Thread.currentThread().setName("ConsumerThread_" +topic);
        try {
            logger.info("Polling started for topic={},kafkaConsumer group={}", topic, consumerGroupId);

            Duration pollDuration = Duration.ofMillis(100);
            while (!consumerClosed.get()) {

                ConsumerRecords<?, ?> records = kafkaConsumer.poll(pollDuration);
                for (ConsumerRecord<?, ?> record : records) {
                    logger.debug("partition= {}\tkey= {}\t offset= {}\tvalue= {}",
                            record.partition(), record.key(), record.offset(), record.value());
                    // The offset is recorded as unprocessed before the handler sees the record. If
                    // the order were reversed, a handler that finished quickly could mark it true
                    // and then be overwritten with false, so that partition would never commit
                    // past it. Insertion order here is also the poll order that commitOffset
                    // walks.
                    if(offsetCommitter != null) {
                        offsetCommitter.addConsumedOffset(record);
                    }

                    // A false return means the record was not accepted. The record is retried,
                    // with a mock poll between attempts, until it is accepted or shutdown sets the
                    // flag. In the second case the record is left, and the for loop still offers
                    // each remaining record in the batch once.
                    boolean submitted = messageHandler.handleMessage(record);
                    while (!submitted && !consumerClosed.get()) {
                        /* if submitted for async processing else return false
                          pause all the partitions of current kafkaConsumer to avoid rebalancing by
                          Kafka while waiting to process current messages.*/
                        //Does mock poll with poll-pause-resume
                        mockPoll();
                        submitted = messageHandler.handleMessage(record);
                    }
                }

                // commit offset
                if(offsetCommitter != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The check runs only after a whole batch, so commits happen no more often
                    // than the interval. For example, with commitInterval 1000, a last commit at
                    // t=0 and a batch ending at t=1001, the condition holds and the commit runs. A
                    // batch ending at t=1000 does not commit.
                    if (currentTimeMillis - lastCommitTime > commitInterval) {
                        if (offsetCommitter != null) {
                            offsetCommitter.commitOffset();
                        }
                        // The time is taken after commitSync returns, so the time spent committing
                        // does not count toward the next interval.
                        lastCommitTime = System.currentTimeMillis();
                    }
                }
            }

            // From here only a WakeupException or another exception leaves run(). The wakeup()
            // call in shutdown makes the current or next poll throw.
            logger.info("Consumer closed flag is set for topic= {}", topic);
            // keep mock polling and committing until a wakeup ends the loop
            while(true) {
                // mockPoll does not poll with no partition assigned, so poll here to take the wakeup
                if (kafkaConsumer.assignment().isEmpty()) {
                    kafkaConsumer.poll(Duration.ZERO);
                }
                //Does mock poll with poll-pause-resume
                mockPoll();
                //submit any pending commit to avoid duplicates
                if(offsetCommitter != null)
                    offsetCommitter.commitOffset();
            }

        } catch (WakeupException e) {
            // A wakeup that arrives with the closed flag unset did not come from this class's
            // shutdown, so it is rethrown after the finally block has run.
            logger.error("WakeupException for topic= {}", topic, e);
            // Ignore exception if closing
            if (!consumerClosed.get()) throw e;

        } catch (Exception e) {
            // Any other failure is logged and not rethrown; the finally block still commits and
            // closes, and the thread ends.
            logger.error("Exception for topic= {}", topic, e);
        } finally {
            // This order matters: commit while the consumer is still open, close it, then notify
            // threads blocked in shutdown's wait(). A failed commit still closes and notifies.
            logger.info("Closing Kafka kafkaConsumer for topic= {}", topic);
            try {
                if(offsetCommitter != null)
                    offsetCommitter.commitOffset();
            } finally {
                kafkaConsumer.close();
                synchronized(kafkaConsumer) {
                    // The flag is set under the same monitor that shutdown holds while it checks
                    // the flag, so a shutdown caller either sees true and skips the wait or is
                    // already waiting and receives this notifyAll.
                    pollingStopped = true;
                    kafkaConsumer.notifyAll();
                }
            }
            logger.info("Closed Kafka kafkaConsumer for topic= {}", topic);
        }
    }

    /**
     * Intended to be called from processing threads once a record is fully handled. It locks only
     * that partition's map, and does nothing when manual commit is off.
     */
    public void updateProcessedRecord(ConsumerRecord<String, String> record) {
        if(offsetCommitter != null)
            offsetCommitter.addProcessedOffset(record);
    }

    /**
     * Observers are called from inside poll() on the run() thread whenever the group rebalances.
     */
    public void addPartitionRebalanceObserver(IRebalanceObserver observer) {
        rebalanceListner.addOberserver(observer);
    }

    /**
     * Perform a mock poll: pause() the assigned partitions, poll() once, then resume() them
     */
    private void mockPoll() {
        // While paused, the partitions return no records from poll(), yet the call still lets the
        // consumer take part in group coordination. This keeps its membership while a record waits
        // for the handler.
        Set<TopicPartition> partitionSet = kafkaConsumer.assignment();
        // With nothing assigned, this method returns without polling, which is why the shutdown
        // loop in run() polls on its own.
        if(partitionSet.isEmpty()) {
            logger.info("mockPoll-topic={}, no partition currently assigned for this kafkaConsumer, skip pause/resume",topic);
            return;
        }
        kafkaConsumer.pause(partitionSet);
        Duration pollDuration = Duration.ofMillis(100);
        kafkaConsumer.poll(pollDuration);
        // A rebalance inside poll() can change the assignment, so only the partitions held now are
        // resumed.
        partitionSet = kafkaConsumer.assignment();
        if(partitionSet.isEmpty()) {
            logger.info("mockPoll-topic={}, no partition currently assigned for this kafkaConsumer, skip resume",topic);
            return;
        }
        kafkaConsumer.resume(partitionSet);
    }

    public Set<TopicPartition> getPartitions() {
        Set<TopicPartition> partitionSet = kafkaConsumer.assignment();
        if(partitionSet.isEmpty()) {
            logger.info("No partition is currently assigned to this kafkaConsumer instance for topic= {}",topic);
        }
        return partitionSet;
    }

    /**
     * Object.wait(0) waits with no limit, so a timeout of 0 blocks until run() reaches its finally
     * block. If run() has already closed the consumer, the call does not wait.
     */
    public void shutdown(long timeout) {
        // The flag stops both loops in run(). wakeup() breaks a blocking poll, so neither loop
        // continues.
        consumerClosed.set(true);
        kafkaConsumer.wakeup();
        synchronized(kafkaConsumer ) {
            try {
                // Checking the flag under the monitor keeps the call from waiting out the full
                // timeout when run() has already finished. After a timed wait ends, the method
                // returns whether or not run() is done.
                if (!pollingStopped)
                    kafkaConsumer.wait(timeout);
            } catch (InterruptedException e) {
                logger.error("Caught InterruptedException", e);
            }
        }
        logger.info("Kafka Consumer is closed for topic= {}", topic);
    }

    /**
     * The latch is counted down only after the wait, so a thread waiting on one latch shared by
     * several managers resumes once each has stopped or timed out.
     */
    public void shutdown(CountDownLatch countDownLatch, long timeout) {
        shutdown(timeout);
        countDownLatch.countDown();
    }

    /**
     * Follows the same steps as shutdown(long), with an extra log line when the signal arrives.
     */
    public void gracefulShutdown(long timeout) {
        logger.info("Kafka Consumer Shutdown signal received for topic= {}", topic);
        consumerClosed.set(true);
        kafkaConsumer.wakeup();
        synchronized(kafkaConsumer ) {
            try {
                if (!pollingStopped)
                    kafkaConsumer.wait(timeout);
            } catch (InterruptedException e) {
                logger.error("Caught InterruptedException", e);
            }
        }
        logger.info("Kafka Consumer is closed for topic= {}", topic);
    }

    public void gracefulShutdown(CountDownLatch countDownLatch, long timeout) {
        gracefulShutdown(timeout);
        countDownLatch.countDown();
    }

    /**
     * Defaults are manual commit on and a 1000 ms commit interval; topic, group id, handler and
     * consumer have no defaults.
     */
    public static class Builder {
        boolean manualCommit = true;
        String topic;
        String consumerGroupId;
        IKafkaMessageHandler messageHandler;
        int commitInterval = 1000;
        int threadWaitInterval = 1000;
        Consumer<?, ?> kafkaConsumer;

        public Builder kafkaConsumer(Consumer<?, ?> kafkaConsumer) {
            this.kafkaConsumer  = kafkaConsumer;
            return this;
        }

        public Builder manualCommit(boolean manualCommit) {
            this.manualCommit = manualCommit;
            return this;
        }

        public Builder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder consumerGroupId(String consumerGroupId) {
            this.consumerGroupId =consumerGroupId;
            return this;
        }

        public Builder addRebalanceListner(boolean rebalanceListener) {
            return this;
        }

        public Builder commitOffsetInterval(int commitInterval) {
            this.commitInterval = commitInterval;
            return this;
        }

        public Builder threadWaitInterval(int threadWaitInterval) {
            this.threadWaitInterval = threadWaitInterval;
            return this;
        }

        public Builder messageHandler(IKafkaMessageHandler messageHandler) {
            this.messageHandler = messageHandler;
            return this;
        }

        public KafkaConsumerManager build() {
            return new KafkaConsumerManager(this);
        }
    }


    /**
     * Tracks offsets per partition in poll order and commits, for each partition, the offset
     * after the highest one reached by an unbroken run of processed records.
     */
    class ManualOffsetCommitter {
        int partitionCount = 0;
        /**
         * The list index is the partition number. Each LinkedHashMap maps an offset to its
         * processed flag in insertion order, and access to a map is synchronized on that map.
         */
        private List<Map<Long, Boolean>> partitionOffsetList = null;
        private Consumer<?, ?> kafkaConsumer = null;
        private List<TopicPartition> topicPartitionList = null;

        /**
         * Partitions are assumed to be numbered 0 to count-1, so a TopicPartition is built for
         * each index instead of being read from the metadata.
         */
        public ManualOffsetCommitter() {
            kafkaConsumer = KafkaConsumerManager.this.kafkaConsumer;
            List<PartitionInfo> partitionInfoList = kafkaConsumer.partitionsFor(topic);
            partitionCount = partitionInfoList.size();

            partitionOffsetList = new ArrayList<Map<Long, Boolean>>(partitionCount);
            topicPartitionList = new ArrayList<TopicPartition> (partitionCount);

            for (int index = 0; index < partitionCount; index++) {
                partitionOffsetList.add(new LinkedHashMap<Long, Boolean>());
                topicPartitionList.add(new TopicPartition(topic, index));
            }
        }

        public void addConsumedOffset(ConsumerRecord<?, ?> record) {
            // The record's partition number indexes the list directly, so it must be below the
            // count read at construction.
            Map<Long, Boolean> processedOffsetMap = partitionOffsetList.get(record.partition());
            synchronized (processedOffsetMap) {
                processedOffsetMap.put(record.offset(), false);
            }
        }

        public void addProcessedOffset(ConsumerRecord<String, String> record) {
            Map<Long, Boolean> processedOffsetMap = partitionOffsetList.get(record.partition());
            synchronized(processedOffsetMap) {
                processedOffsetMap.put(record.offset(), true);
            }
        }

        /**
         * Runs only on the run() thread, because the consumer is used for commitSync. For example,
         * partition 0 holds {5:true, 6:true, 7:false, 8:true}. getOffsetForPartition removes 5 and
         * 6 and returns 6, 7 is committed, and {7:false, 8:true} stay for a later call.
         */
        private void commitOffset() {
            Map<TopicPartition, OffsetAndMetadata> updateOffsetMap = new HashMap<TopicPartition, OffsetAndMetadata>();
            for (int index = 0; index < partitionCount; index++) {
                TopicPartition topicPartition = topicPartitionList.get(index);
                long offset = getOffsetForPartition(index);
                // -1 means no new processed prefix since the last call, so that partition is left
                // out rather than committed again.
                if (offset != -1) {
                    // Kafka resumes a group at its committed offset: the one after the last processed
                    OffsetAndMetadata offsetData = new OffsetAndMetadata(offset + 1, null);
                    updateOffsetMap.put(topicPartition, offsetData);
                }
            }
            if(!updateOffsetMap.isEmpty()){
                // commitSync blocks until the broker answers or throws. When nothing is ready the
                // call is skipped entirely.
                kafkaConsumer.commitSync(updateOffsetMap);

                for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : updateOffsetMap.entrySet()) {
                    logger.debug("Commit offset for topic={}, partition={}, offset={}", topic, entry.getKey().partition(), entry.getValue().offset());
                }
            }
        }

        /**
         * Walks the map in insertion order and removes each leading processed entry. It stops at
         * the first unprocessed one, so an offset is never committed past a record still in
         * flight. The removal means each prefix is returned once. An empty map or a leading false
         * gives -1.
         */
        private long getOffsetForPartition(int index) {
            long offset = -1;
            Map<Long, Boolean> offsetMap = partitionOffsetList.get(index);
            synchronized (offsetMap) {
                Iterator<Map.Entry<Long,Boolean>> iter = offsetMap.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<Long,Boolean> entry = iter.next();
                    if (entry.getValue()) {
                        offset = entry.getKey();
                        iter.remove();
                    } else {
                        break;
                    }
                }
            }
            return offset;
        }
    }
}
