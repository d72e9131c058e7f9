/*
 * Stand-in for the host's JobManager. A job gets an id and its properties; it is found by
 * getJobById while queued or running and not after it has finished. After the given delay it runs
 * on one background thread through the JobExecutor registered for its topic (job.topics); with no
 * such executor it stays queued. A failed run is retried, after the same delay, up to the job's
 * number of retries. Members that no caller uses throw UnsupportedOperationException.
 */
package com.adobe.aem.stubs;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobBuilder;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.Queue;
import org.apache.sling.event.jobs.ScheduledJobInfo;
import org.apache.sling.event.jobs.Statistics;
import org.apache.sling.event.jobs.TopicStatistics;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostJobManager implements JobManager {
    private static final Logger log = LoggerFactory.getLogger(HostJobManager.class);

    private final BundleContext bundleContext;
    private final int numberOfRetries;
    private final long delayMs;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, QueuedJob> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "job-runner");
        thread.setDaemon(true);
        return thread;
    });

    /** threadSetUp runs first on the job thread, for what the host sets up per thread. */
    public HostJobManager(BundleContext bundleContext, int numberOfRetries, long delayMs, Runnable threadSetUp) {
        this.bundleContext = bundleContext;
        this.numberOfRetries = numberOfRetries;
        this.delayMs = delayMs;
        runner.execute(threadSetUp);
    }

    @Override
    public Job addJob(String topic, Map<String, Object> properties) {
        QueuedJob job = new QueuedJob(topic + "/" + counter.incrementAndGet(), topic, properties, numberOfRetries);
        jobs.put(job.id, job);
        runner.schedule(() -> run(job), delayMs, TimeUnit.MILLISECONDS);
        return job;
    }

    @Override
    public Job getJobById(String jobId) {
        return jobId == null ? null : jobs.get(jobId);
    }

    /** Waits until the job has finished or the timeout passes; tells whether it finished. */
    public boolean awaitFinished(String jobId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs.containsKey(jobId) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return !jobs.containsKey(jobId);
    }

    private void run(QueuedJob job) {
        JobExecutor executor = findExecutor(job.topic);
        if (executor == null) {
            log.info("Job {}: no executor for topic {}, stays queued", job.id, job.topic);
            return;
        }
        log.info("Job {}: run {} of {}", job.id, job.retryCount + 1, job.numberOfRetries + 1);
        JobExecutionResult result;
        try {
            result = executor.process(job, new Context());
        } catch (RuntimeException e) {
            log.warn("Job {}: executor threw", job.id, e);
            result = new Result(false, false, e.getMessage());
        }
        if (result.failed() && job.retryCount < job.numberOfRetries) {
            job.retryCount++;
            log.info("Job {}: failed ({}), retry {} of {}", job.id, result.getMessage(), job.retryCount, job.numberOfRetries);
            runner.schedule(() -> run(job), delayMs, TimeUnit.MILLISECONDS);
            return;
        }
        log.info("Job {}: finished {} ({})", job.id, result.succeeded() ? Job.JobState.SUCCEEDED
                : result.cancelled() ? Job.JobState.STOPPED : Job.JobState.GIVEN_UP, result.getMessage());
        jobs.remove(job.id);
    }

    private JobExecutor findExecutor(String topic) {
        try {
            // An executor is found only when its job.topics value equals the topic exactly. This
            // differs from Sling, where a JobExecutor's topics may also end in a * or ** wildcard.
            for (ServiceReference<JobExecutor> reference : bundleContext.getServiceReferences(JobExecutor.class,
                    "(" + JobExecutor.PROPERTY_TOPICS + "=" + topic + ")")) {
                return bundleContext.getService(reference);
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        return null;
    }

    private static final class QueuedJob implements Job {
        private final String id;
        private final String topic;
        private final Map<String, Object> properties;
        private final int numberOfRetries;
        private volatile int retryCount;

        QueuedJob(String id, String topic, Map<String, Object> properties, int numberOfRetries) {
            this.id = id;
            this.topic = topic;
            this.properties = new HashMap<>(properties);
            this.numberOfRetries = numberOfRetries;
        }

        @Override public String getTopic() { return topic; }
        @Override public String getId() { return id; }
        @Override public Object getProperty(String name) { return properties.get(name); }
        @Override public Set<String> getPropertyNames() { throw new UnsupportedOperationException(); }
        @Override public <T> T getProperty(String name, Class<T> type) { throw new UnsupportedOperationException(); }
        @Override public <T> T getProperty(String name, T defaultValue) { throw new UnsupportedOperationException(); }
        @Override public int getRetryCount() { return retryCount; }
        @Override public int getNumberOfRetries() { return numberOfRetries; }
        @Override public Calendar getCreated() { throw new UnsupportedOperationException(); }
        @Override public JobState getJobState() { throw new UnsupportedOperationException(); }
        @Override public String getQueueName() { throw new UnsupportedOperationException(); }
        @Override public String getTargetInstance() { throw new UnsupportedOperationException(); }
        @Override public Calendar getProcessingStarted() { throw new UnsupportedOperationException(); }
        @Override public String getCreatedInstance() { throw new UnsupportedOperationException(); }
        @Override public Calendar getFinishedDate() { throw new UnsupportedOperationException(); }
        @Override public String getResultMessage() { throw new UnsupportedOperationException(); }
        @Override public String[] getProgressLog() { throw new UnsupportedOperationException(); }
        @Override public int getProgressStepCount() { throw new UnsupportedOperationException(); }
        @Override public int getFinishedProgressStep() { throw new UnsupportedOperationException(); }
        @Override public Calendar getProgressETA() { throw new UnsupportedOperationException(); }
    }

    private static final class Result implements JobExecutionResult {
        private final boolean succeeded;
        private final boolean cancelled;
        private final String message;

        Result(boolean succeeded, boolean cancelled, String message) {
            this.succeeded = succeeded;
            this.cancelled = cancelled;
            this.message = message;
        }

        @Override public boolean succeeded() { return succeeded; }
        @Override public boolean cancelled() { return cancelled; }
        @Override public boolean failed() { return !succeeded && !cancelled; }
        @Override public String getMessage() { return message; }
        /**
         * This is always null, and the failed(long) variant below ignores its delay, so every
         * retry waits delayMs. This differs from Sling, where failed(retryDelayInMs) sets the
         * delay for the next retry.
         */
        @Override public Long getRetryDelayInMs() { return null; }
    }

    private static final class Context implements JobExecutionContext, JobExecutionContext.ResultBuilder {
        private String message;

        @Override public ResultBuilder result() { return this; }
        @Override public ResultBuilder message(String message) { this.message = message; return this; }
        @Override public JobExecutionResult succeeded() { return new Result(true, false, message); }
        @Override public JobExecutionResult failed() { return new Result(false, false, message); }
        @Override public JobExecutionResult failed(long retryDelayInMs) { return failed(); }
        @Override public JobExecutionResult cancelled() { return new Result(false, true, message); }
        /**
         * This always gives false, so the executor never learns of a stop. In Sling it turns true
         * once the job has been stopped.
         */
        @Override public boolean isStopped() { return false; }
        /**
         * Here the message only goes to the SLF4J log. In Sling it is added to the job's progress
         * log.
         */
        @Override public void log(String message, Object... args) { log.info(message, args); }
        @Override public void asyncProcessingFinished(JobExecutionResult result) { throw new UnsupportedOperationException(); }
        @Override public void initProgress(int steps, long eta) { throw new UnsupportedOperationException(); }
        @Override public void incrementProgressCount(int steps) { throw new UnsupportedOperationException(); }
        @Override public void updateProgress(long eta) { throw new UnsupportedOperationException(); }
        @Override public void setProperty(String name, Object value) { throw new UnsupportedOperationException(); }
    }

    @Override public Statistics getStatistics() { throw new UnsupportedOperationException(); }
    @Override public Iterable<TopicStatistics> getTopicStatistics() { throw new UnsupportedOperationException(); }
    @Override public Queue getQueue(String name) { throw new UnsupportedOperationException(); }
    @Override public Iterable<Queue> getQueues() { throw new UnsupportedOperationException(); }
    @Override public boolean removeJobById(String jobId) { throw new UnsupportedOperationException(); }
    @Override public Job getJob(String topic, Map<String, Object> template) { throw new UnsupportedOperationException(); }
    @Override public Collection<Job> findJobs(QueryType type, String topic, long limit, Map<String, Object>... templates) { throw new UnsupportedOperationException(); }
    @Override public void stopJobById(String jobId) { throw new UnsupportedOperationException(); }
    @Override public Job retryJobById(String jobId) { throw new UnsupportedOperationException(); }
    @Override public JobBuilder createJob(String topic) { throw new UnsupportedOperationException(); }
    @Override public Collection<ScheduledJobInfo> getScheduledJobs() { throw new UnsupportedOperationException(); }
    @Override public Collection<ScheduledJobInfo> getScheduledJobs(String topic, long limit, Map<String, Object>... templates) { throw new UnsupportedOperationException(); }
}
