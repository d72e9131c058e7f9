/*
 * Each run opens its own HTTP client and service resource resolver, builds a fresh execution
 * context from the service references and the access token provider's configuration, and walks the
 * step array from the index saved for that job. The two maps keyed by job id are the only state
 * kept between runs of one job: a retried run finds its resume index and the same AsyncJobResult
 * there, and finish clears both. An exception while opening resources, building the context or
 * finishing is counted as a JOB_SETUP_FAILED error metric, and the run is returned as failed
 * without changing the resume index.
 */
package com.adobe.aem.dx.setup.automation.asyncjob;

import static com.adobe.aem.dx.setup.automation.asyncjob.constants.ImsConstants.ACCESS_TOKEN_PROVIDER_FACTORY_PID;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.ImsConstants.AUTH_TOKEN_PROVIDER_CLIENT_ID;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.ImsConstants.AUTH_TOKEN_PROVIDER_DEFAULT_CLAIMS;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.ImsConstants.ISS;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.ImsConstants.SUB;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_OPERATION;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_SUBSERVICE;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_TOPIC;
import static com.adobe.aem.dx.setup.automation.monitoring.MetricsConstants.METRICS_JOB_STATUS_FAILED;
import static com.adobe.aem.dx.setup.automation.monitoring.MetricsConstants.METRICS_JOB_STATUS_SUCCESS;
import static com.adobe.aem.dx.setup.automation.monitoring.MetricsConstants.METRICS_JOB_STATUS_TOTAL;

import com.adobe.aem.dx.setup.automation.asyncjob.config.AsyncIntegrationConfigProviderService;
import com.adobe.aem.dx.setup.automation.asyncjob.steps.CreateAnalyticsConfigStep;
import com.adobe.aem.dx.setup.automation.asyncjob.steps.CreateCloudserviceConfigStep;
import com.adobe.aem.dx.setup.automation.asyncjob.steps.FetchStatusStep;
import com.adobe.aem.dx.setup.automation.asyncjob.steps.StartIntegrationStep;
import com.adobe.aem.dx.setup.automation.asyncjob.util.IntegrationConfContentUtil;
import com.adobe.aem.dx.setup.automation.monitoring.Metrics;
import com.adobe.granite.auth.oauth.AccessTokenProvider;
import com.adobe.granite.jobs.async.AsyncExecutionContext;
import com.adobe.granite.jobs.async.AsyncJobReportingService;
import com.adobe.granite.jobs.async.AsyncJobResult;
import com.adobe.granite.jobs.async.AsyncOperationConfigProviderService;
import com.adobe.granite.jobs.async.JobStep;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the integration job queued by the setup servlet: StartIntegrationStep, FetchStatusStep,
 * CreateCloudserviceConfigStep and CreateAnalyticsConfigStep, in that order, with the execution
 * context the steps read. A step that throws after setting jobStatus to failed ends the job for
 * good; any other throw fails the run, so the JobManager retries it, and the retry resumes at that
 * step with the result data of the steps before it. The outcome is written to the site's
 * integration data, which the servlet's GET reads.
 */
@Component(service = JobExecutor.class, property = JobExecutor.PROPERTY_TOPICS + "=" + INTEGRATION_TOPIC)
public class IntegrationJobExecutor implements JobExecutor {

    private static final Logger log = LoggerFactory.getLogger(IntegrationJobExecutor.class);

    /**
     * The target filter picks the provider for the integration operation; createExecutionContext
     * casts it to AsyncIntegrationConfigProviderService, so the service found must be of that
     * type.
     */
    @Reference(target = "(operation=" + INTEGRATION_OPERATION + ")")
    private AsyncOperationConfigProviderService configProviderService;

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private MetricsService metricsService;

    @Reference
    private AsyncJobReportingService jobReportingService;

    @Reference
    private AccessTokenProvider accessTokenProvider;

    @Reference
    private ConfigurationAdmin configurationAdmin;

    /**
     * Resume indexes point into this array, so reordering it changes which step a retried run
     * starts at; the same step instances serve every job.
     */
    private final JobStep[] steps = {new StartIntegrationStep(), new FetchStatusStep(),
            new CreateCloudserviceConfigStep(), new CreateAnalyticsConfigStep()};

    // Per job: the step a retried run resumes at, and the result data of the steps before it.
    private final Map<String, Integer> resumeSteps = new ConcurrentHashMap<>();
    /**
     * Keeping the AsyncJobResult lets the data that earlier steps wrote survive into a retried
     * run.
     */
    private final Map<String, AsyncJobResult> jobResults = new ConcurrentHashMap<>();

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        String jobId = job.getId();
        String siteName = (String) job.getProperty("siteName");
        // A job with no saved index starts at the first step.
        int step = resumeSteps.getOrDefault(jobId, 0);
        log.info("JobId: {} - Running integration job from step {}, retry {} of {}", jobId, step,
                job.getRetryCount(), job.getNumberOfRetries());

        // The client and resolver are closed when the run returns, including on a retry return, so
        // nothing in the context may outlive the run.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             ResourceResolver resolver = resourceResolverFactory.getServiceResourceResolver(
                     Map.of(ResourceResolverFactory.SUBSERVICE, INTEGRATION_SUBSERVICE))) {
            AsyncExecutionContext executionContext = createExecutionContext(job, resolver, httpClient);
            for (; step < steps.length; step++) {
                try {
                    steps[step].execute(job, executionContext);
                } catch (Exception ex) {
                    // Only a failed status or used-up retries end the job; else the run is retried.
                    boolean failed = "failed".equals(executionContext.get("jobStatus", String.class));
                    // With getNumberOfRetries() of 3, retry counts 0 to 2 save the step and ask
                    // for a retry; at 3 the job is finished as failed.
                    if (!failed && job.getRetryCount() < job.getNumberOfRetries()) {
                        // The saved index is the failing step itself, so the retry runs it again.
                        resumeSteps.put(jobId, step);
                        log.info("JobId: {} - {} step to be retried: {}", jobId, steps[step].getDescription(), ex.getMessage());
                        // A failed result lets the JobManager schedule another run of this job.
                        return context.result().message(ex.getMessage()).failed();
                    }
                    log.error("JobId: {} - {} step failed", jobId, steps[step].getDescription(), ex);
                    finish(job, siteName, resolver, "failed", null);
                    // A cancelled result tells the JobManager not to retry.
                    return context.result().message(ex.getMessage()).cancelled();
                }
            }
            // If the steps stored no analyticsHomeUrl, the value is null and finish writes only
            // the status.
            String analyticsHomeUrl = (String) executionContext.get("asyncJobResult", AsyncJobResult.class)
                    .getResultData("analyticsHomeUrl");
            finish(job, siteName, resolver, "success", analyticsHomeUrl);
            return context.result().message("Integration completed").succeeded();
        } catch (Exception ex) {
            Metrics.addMetricErrorCount(metricsService, "ERROR", "JOB_SETUP_FAILED", ex);
            log.error("JobId: {} - Integration job could not run", jobId, ex);
            return context.result().message(ex.getMessage()).failed();
        }
    }

    private AsyncExecutionContext createExecutionContext(Job job, ResourceResolver resolver,
                                                         CloseableHttpClient httpClient) throws Exception {
        // The context is rebuilt for every run, so the values below are never carried over from an
        // earlier attempt.
        AsyncExecutionContext executionContext = new AsyncExecutionContext();
        executionContext.set("jobId", job.getId());
        executionContext.set("dxIntegrationEndpoint",
                ((AsyncIntegrationConfigProviderService) configProviderService).getDxIntegrationEndpoint());
        executionContext.set("httpClient", httpClient);
        executionContext.set("metricsService", metricsService);
        executionContext.set("resourceResolver", resolver);
        executionContext.set("session", resolver.adaptTo(Session.class));
        // computeIfAbsent returns the job's existing result on a retry and creates one on the
        // first run.
        executionContext.set("asyncJobResult", jobResults.computeIfAbsent(job.getId(), id -> new AsyncJobResult()));
        executionContext.set("jobReportingService", jobReportingService);
        // A new access token is requested on every run.
        executionContext.set("accessToken", accessTokenProvider.getAccessToken());

        // apiKey, orgId and technicalAccountId come from the access token provider's configuration:
        // its client id, and the iss and sub entries of its default claims ("name": "value").
        Configuration[] configurations = configurationAdmin.listConfigurations(
                "(service.factoryPid=" + ACCESS_TOKEN_PROVIDER_FACTORY_PID + ")");
        // ConfigurationAdmin returns null, not an empty array, when no configuration matches the
        // filter.
        if (configurations == null) {
            throw new IllegalStateException("No access token provider configuration");
        }
        // Only the first configuration returned is read.
        Dictionary<String, Object> properties = configurations[0].getProperties();
        executionContext.set("apiKey", properties.get(AUTH_TOKEN_PROVIDER_CLIENT_ID));
        Object claims = properties.get(AUTH_TOKEN_PROVIDER_DEFAULT_CLAIMS);
        // If the claims property is missing or not a String array, the loop body never runs and
        // orgId and technicalAccountId stay unset.
        for (String claim : claims instanceof String[] ? (String[]) claims : new String[0]) {
            // Both sides are split at the first colon and stripped of spaces and double quotes, so
            // "sub": "abc:def" gives the name sub and the value abc:def.
            String name = StringUtils.strip(StringUtils.substringBefore(claim, ":"), " \"");
            String value = StringUtils.strip(StringUtils.substringAfter(claim, ":"), " \"");
            if (ISS.equals(name)) {
                executionContext.set("orgId", value);
            } else if (SUB.equals(name)) {
                executionContext.set("technicalAccountId", value);
            }
        }
        return executionContext;
    }

    /**
     * Ends a job for good: clears its saved state, writes the outcome to the site's integration
     * data, and counts the outcome.
     */
    private void finish(Job job, String siteName, ResourceResolver resolver, String status, String analyticsHomeUrl)
            throws Exception {
        // The saved state is removed first, so a later run of the same job id starts again from
        // step 0.
        resumeSteps.remove(job.getId());
        jobResults.remove(job.getId());
        IntegrationConfContentUtil.updateIntegrationDataResourceProperty("integrationStatus", status, siteName,
                resolver, job.getId());
        if (analyticsHomeUrl != null) {
            IntegrationConfContentUtil.updateIntegrationDataResourceProperty("analyticsHomeUrl", analyticsHomeUrl,
                    siteName, resolver, job.getId());
        }
        // Success or failure is counted first, then the total.
        Metrics.addMetricCount(metricsService, "success".equals(status) ? METRICS_JOB_STATUS_SUCCESS : METRICS_JOB_STATUS_FAILED);
        Metrics.addMetricCount(metricsService, METRICS_JOB_STATUS_TOTAL);
        log.info("JobId: {} - Integration job ended with status {}", job.getId(), status);
    }
}
