/*
 * Polls a remote integration service for the status of an integration that an earlier step of the
 * same async job started, and copies the outcome into the shared AsyncJobResult. execute reads the
 * id stored under "integrationId", sends an authenticated GET to the configured endpoint with that
 * id appended, and passes the body to processFetchStatusApiResponse. That method parses the body
 * with Gson, takes the first integration and branches on its status. A completed status copies
 * launch and analytics metadata into result data. Failed or deleted marks "jobStatus" as failed
 * and throws, and any other status throws with a retry message until the job's retry count reaches
 * its limit. The step expects executionContext to already hold the endpoint, HTTP client, metrics
 * service, credentials and AsyncJobResult.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.steps;

import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.DxSolutionIntegrationStatusDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.FetchIntegrationStatusResponseDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.IntegrationStatusDataDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.TasksCompletedDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.analytics.AnalyticsMetadataDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.launch.LaunchMetadataDto;
import com.adobe.aem.dx.setup.automation.asyncjob.enums.IntegrationStatusEnum;
import com.adobe.aem.dx.setup.automation.asyncjob.util.HttpHeaderUtil;
import com.adobe.aem.dx.setup.automation.asyncjob.util.HttpResponseUtil;
import com.adobe.aem.dx.setup.automation.asyncjob.util.RequestIdGenerator;
import com.adobe.aem.dx.setup.automation.asyncjob.util.StepUtil;
import com.adobe.aem.dx.setup.automation.monitoring.Metrics;
import com.adobe.granite.jobs.async.AsyncExecutionContext;
import com.adobe.granite.jobs.async.AsyncJobResult;
import com.adobe.granite.jobs.async.JobStep;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.event.jobs.Job;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchStatusStep implements JobStep {

    /**
     * One Gson per step instance, used both to parse the response and to re-serialize DTOs for
     * result data and log messages.
     */
    private final Gson gson = new Gson();
    private static final Logger log = LoggerFactory.getLogger(FetchStatusStep.class);

    @Override
    public void execute(@NotNull Job job, @Nullable AsyncExecutionContext executionContext)
            throws AsyncJobResult.AsyncJobResultException {

        log.info("JobId: {} - Executing FetchStatus step", job.getId());
        long executionStartTime = System.currentTimeMillis();
        String jobId = job.getId();

        // Every later value (endpoint, client, credentials, result holder) comes from the context,
        // so a missing context stops the step before any request is built.
        if (executionContext == null) {
            log.error("JobId: {} -Missing executionContext in fetch status step", job.getId());
            throw new RuntimeException("JobId: " + jobId + "-Missing executionContext in fetch status step");
        }

        StepUtil.addStepName(executionContext, "STEP_FETCH_STATUS");
        AsyncJobResult asyncJobResult = executionContext.get("asyncJobResult", AsyncJobResult.class);
        // StartIntegrationStep stores this value under the same key once the create call succeeds.
        String integrationId = (String) asyncJobResult.getResultData("integrationId");

        // A null or empty id fails the job at once and no HTTP call is made.
        if(StringUtils.isEmpty(integrationId)) {
            executionContext.set("jobStatus", "failed");
            log.error("JobId: {} -Integration id unavailable in fetch status step", jobId);
            throw new RuntimeException("JobId: " + jobId + "-Integration id unavailable in fetch status step");
        }

        // The integration id becomes the last path segment, e.g. endpoint "<base>/integrations"
        // and id "abc" give "<base>/integrations/abc".
        String fetchStatusEndpoint = executionContext.get("dxIntegrationEndpoint", String.class)
                + "/" + integrationId;
        log.info("JobId: {} - FetchStatus API Endpoint: {}", jobId, fetchStatusEndpoint);

        HttpGet getRequest = new HttpGet(fetchStatusEndpoint);
        addHeaders(getRequest, executionContext);
        HttpHeaderUtil.logHeaders(getRequest.getAllHeaders(), jobId);

        String httpResponseEntityString;
        MetricsService metricsService = executionContext.get("metricsService", MetricsService.class);

        try {
            CloseableHttpClient client = executionContext.get("httpClient", CloseableHttpClient.class);
            long apiStartTime = System.currentTimeMillis();
            HttpResponse response = client.execute(getRequest);

            // The body is read before the response is validated, so it is captured and logged even
            // when validation rejects the response; the start time lets the validation helper
            // record call latency.
            httpResponseEntityString = HttpResponseUtil.getAndLogHttpEntityString(response,
                    job.getId(), "FETCH_STATUS");

            HttpResponseUtil.validateHttpResponseAndRecordMetrics(response, executionContext, "FETCH_STATUS",
                    metricsService, apiStartTime);
        } catch (Exception ex) {
            // Any exception from the call, the body read or the validation is rethrown as a
            // RuntimeException carrying the job id and the original cause.
            log.error("JobId: {} -Exception occurred during fetch status call : {}", jobId,
                    ex.getMessage());
            throw new RuntimeException("JobId: " + jobId + "-Exception occurred during fetch status call" , ex);
        }

        // Parsing runs outside the try block so its exceptions keep their own messages; the
        // completion metric is reached only for a COMPLETED status, because every other path
        // through processing throws.
        processFetchStatusApiResponse(httpResponseEntityString, job, executionContext, asyncJobResult);
        Metrics.addMetricPerf(metricsService, executionStartTime, "STEP_FETCH_STATUS_COMPLETED");
    }

    @Override
    public String getDescription() {
        return "Fetch Integration Status";
    }

    /**
     * Parses the body, checks the body-level status code, stores the raw response and the
     * completed-task summary, then dispatches on the integration status.
     */
    private void processFetchStatusApiResponse(String httpResponseEntityString, Job job,
                                               AsyncExecutionContext executionContext,
                                               AsyncJobResult asyncJobResult)
            throws AsyncJobResult.AsyncJobResultException {

        IntegrationStatusEnum status;
        IntegrationStatusDataDto integrationData;
        FetchIntegrationStatusResponseDto responseDTO;

        String jobId = job.getId();

        try {
            // Gson returns null for an empty body, and fetchIntegrationData turns that null into
            // an "invalid response" failure.
            responseDTO = gson.fromJson(httpResponseEntityString, FetchIntegrationStatusResponseDto.class);
        } catch (Exception ex) {
            log.error("JobId: {} - Exception occurred during fetchstatus response processing: {}", jobId, ex.getMessage());
            throw new RuntimeException("JobId: " + job.getId() + "- Exception occurred during fetchstatus response processing", ex);
        }

        // Throws unless the body reports status 200 and holds at least one integration; only the
        // first integration is used.
        integrationData = fetchIntegrationData(responseDTO, executionContext);
        status = integrationData.getStatus();
        // The whole parsed response is stored before the status is checked, so result data carries
        // it even when the status then fails the job or asks for a retry.
        asyncJobResult.setResultData("integrationStatusData", gson.toJson(responseDTO));

        // An empty string means no solution reported any completed task, and then the
        // "completedTasks" key is left unset.
        String completedTasks = fetchCompletedTasks(responseDTO, jobId);
        if (!StringUtils.isEmpty(completedTasks)){
            asyncJobResult.setResultData("completedTasks", fetchCompletedTasks(responseDTO, jobId));
        }

        log.info("JobId: {} - Integration status- {}", jobId, status);

        processIntegrationStatus(status, integrationData, job, executionContext, asyncJobResult);
    }

    private void processIntegrationStatus(IntegrationStatusEnum status,
                                          IntegrationStatusDataDto integrationData,
                                          Job job,
                                          AsyncExecutionContext executionContext,
                                          AsyncJobResult asyncJobResult) {

        String jobId = job.getId();

        switch (status) {

            // FAILED and DELETED are treated alike: the job is marked failed and no retry message
            // is given.
            case FAILED:
            case DELETED:
                executionContext.set("jobStatus", "failed");
                log.error("JobId: {} -Integration failed at runtime service side", jobId);
                throw new RuntimeException("Integration failed at runtime service side for job " + jobId);

            // COMPLETED needs both "launch" and "analytics" entries; fetchSolutionDataMap throws
            // if either is missing, and the catch below then marks the job failed.
            case COMPLETED:
                try {
                    Map<String, DxSolutionIntegrationStatusDto> dataMap = fetchSolutionDataMap(integrationData, jobId);
                    DxSolutionIntegrationStatusDto launchData = dataMap.get("launch");
                    // The metadata is written back to JSON and re-read as LaunchMetadataDto,
                    // converting the loosely typed value into the typed launch fields read below.
                    LaunchMetadataDto launchMetadata = gson.fromJson(gson.toJson(launchData.getMetadata()), LaunchMetadataDto.class);

                    // Six launch keys are stored; a missing environments, staging or production
                    // object throws here and lands in the catch below.
                    asyncJobResult.setResultData("propertyId", launchMetadata.getPropertyId());
                    asyncJobResult.setResultData("companyId", launchMetadata.getCompanyId());
                    asyncJobResult.setResultData("stageEnvId", launchMetadata.getEnvironments().getStaging().getId());
                    asyncJobResult.setResultData("stageLibraryURI", launchMetadata.getEnvironments().getStaging().getLibrary());
                    asyncJobResult.setResultData("prodEnvId", launchMetadata.getEnvironments().getProduction().getId());
                    asyncJobResult.setResultData("prodLibraryURI", launchMetadata.getEnvironments().getProduction().getLibrary());

                    DxSolutionIntegrationStatusDto analyticsData = dataMap.get("analytics");
                    AnalyticsMetadataDto analyticsMetadata = gson.fromJson(gson.toJson(analyticsData.getMetadata()), AnalyticsMetadataDto.class);
                    // Analytics fields are only stored when non-empty, unlike the launch fields,
                    // which are set even when null.
                    extractAndStoreAnalyticsMetadata(analyticsMetadata, asyncJobResult);
                } catch (Exception ex) {
                    // Any failure while extracting completed-status data marks the job failed
                    // before rethrowing with the cause.
                    executionContext.set("jobStatus", "failed");
                    log.error("JobId: {} -Exception occurred while parsing fetch status API response in completed status: {}", jobId, ex.getMessage());
                    throw new RuntimeException("JobId: " + jobId + "-Exception occurred while parsing fetch status API response in completed status", ex);
                }

                log.info("JobId: {} - FetchStatus step completed", jobId);
                return;

            default:
                // Both branches throw and only the message differs, e.g. with 5 allowed retries a
                // retry count of 2 gives "still in progress" while 5 gives "Integration failed";
                // neither branch sets "jobStatus".
                if (job.getRetryCount() >= job.getNumberOfRetries()) {
                    log.error("JobId: {} - Integration failed", jobId);
                    throw new RuntimeException("Integration failed for job " + jobId);
                }

                log.info("JobId: {} - Integration still in progress. Retrying Job", jobId);
                throw new RuntimeException("Integration still in progress. Retrying Job " + jobId);
        }
    }

    /**
     * The job id for the headers comes from the context here, whereas StartIntegrationStep takes
     * it from the Job.
     */
    private void addHeaders(HttpGet getRequest, AsyncExecutionContext executionContext){

        String jobId = executionContext.get("jobId", String.class);
        String token = executionContext.get("accessToken", String.class);
        String apiKey = executionContext.get("apiKey", String.class);
        String orgId = executionContext.get("orgId", String.class);

        getRequest.addHeader("Authorization", "Bearer " + token);
        getRequest.addHeader("x-api-key", apiKey);
        getRequest.addHeader("x-job-id", jobId);
        getRequest.addHeader("X-OW-EXTRA-LOGGING", "on");

        // A request id is generated from the job id on each call, so repeated polls of one job
        // send different request ids.
        getRequest.addHeader("x-request-id", RequestIdGenerator.generateRequestId(jobId));
        getRequest.addHeader("x-gw-ims-org-id", orgId);
    }

    /**
     * Indexes the integration's solutions by solution name; entries that are null or have no name
     * are skipped, and a later duplicate name replaces an earlier one.
     */
    private Map<String, DxSolutionIntegrationStatusDto> fetchSolutionDataMap(IntegrationStatusDataDto integration, String jobId) {

        Map<String, DxSolutionIntegrationStatusDto> solutionsIntegrationData = new HashMap<>();

        if (integration != null && integration.getSolutions() != null) {
            for (DxSolutionIntegrationStatusDto data : integration.getSolutions()) {
                if (data != null && data.getSolution() != null) {
                    solutionsIntegrationData.put(data.getSolution(), data);
                }
            }
        }

        // An empty map fails with a general message before the specific launch and analytics
        // checks run.
        if (solutionsIntegrationData.size() == 0) {
            throw new RuntimeException( "JobId: " + jobId + "-Solution data unavailable in Fetch API response");
        }

        if (solutionsIntegrationData.get("launch") == null) {
            throw new RuntimeException( "JobId: " + jobId + "-Launch solution data unavailable in Fetch API response");
        }

        if (solutionsIntegrationData.get("analytics") == null) {
            throw new RuntimeException( "JobId: " + jobId + "-Analytics solution data unavailable in Fetch API response");
        }

        return solutionsIntegrationData;
    }

    /**
     * Takes the job id from the context for its messages; checks run in order: body status code,
     * then presence of data and integrations.
     */
    private IntegrationStatusDataDto fetchIntegrationData(FetchIntegrationStatusResponseDto responseDTO, AsyncExecutionContext executionContext) {

        String jobId = executionContext.get("jobId", String.class);

        // This is the status code inside the JSON body, separate from the HTTP status already
        // checked by the validation helper; a null response skips this check and fails at the
        // bottom instead.
        if (responseDTO != null && responseDTO.getStatusCode() != HttpStatus.SC_OK) {

            executionContext.set("jobStatus", "failed");
            log.error("JobId: {} - Fetch Integration status API call failed with response: {}", jobId, gson.toJson(responseDTO));

            throw new RuntimeException("JobId: " + jobId + "-Fetch Integration status API call failed with response: " + gson.toJson(responseDTO));
        }

        if (responseDTO != null && responseDTO.getData() != null) {

            IntegrationStatusDataDto[] integrations = responseDTO.getData().getIntegrations();

            // A missing or empty integrations array fails the step without setting "jobStatus".
            if (integrations == null || integrations.length == 0) {

                log.warn("JobId: {} - No integration data received", jobId);
                throw new RuntimeException("JobId: " + jobId + "-No integration data received");
            }

            return integrations[0];
        }

        // Reached when the parsed response or its data is null; Gson renders a null response as
        // the text "null" in the message.
        log.error("JobId: {} - Fetch Integration status API call failed with invalid response: {}", jobId, gson.toJson(responseDTO));

        throw new RuntimeException("JobId: " + jobId + "-Fetch Integration status API call failed with invalid response: " + gson.toJson(responseDTO));
    }

    /**
     * Builds a text summary of completed tasks, e.g. launch with tasks A and B plus analytics with
     * none gives "LAUNCH:\nA\nB\n".
     */
    private String fetchCompletedTasks(FetchIntegrationStatusResponseDto responseDTO, String jobId) {

        StringBuilder completedTasksString = new StringBuilder();

        try {

            // This runs after fetchIntegrationData has ensured at least one integration, so index
            // 0 exists on the normal path; any other exception is caught below.
            if (responseDTO != null && responseDTO.getData() != null && responseDTO.getData().getIntegrations() != null &&
                    responseDTO.getData().getIntegrations()[0] != null &&
                    responseDTO.getData().getIntegrations()[0].getSolutions() != null) {

                DxSolutionIntegrationStatusDto[] solutionsData = responseDTO.getData().getIntegrations()[0].getSolutions();

                for (DxSolutionIntegrationStatusDto data: solutionsData) {

                    if(data != null && data.getTasksCompleted() != null && data.getTasksCompleted().length > 0) {

                        // One "SOLUTION:" header line followed by one line per completed task
                        completedTasksString.append(data.getSolution().toUpperCase()).append(":\n");
                        for (TasksCompletedDto taskDTO: data.getTasksCompleted()) {
                            completedTasksString.append(taskDTO.getTask()).append("\n");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures here are only logged and do not stop the step.
            log.warn("JobId: {} - Exception occurred while fetching completed tasks {}", jobId, ex.getMessage());
        }

        // If an exception interrupted the loop, whatever was appended before it is still returned.
        return completedTasksString.toString();
    }

    /**
     * A null metadata object stores nothing, and each field is written only when it holds text.
     */
    private void extractAndStoreAnalyticsMetadata(AnalyticsMetadataDto analyticsMetadata, AsyncJobResult asyncJobResult)
            throws AsyncJobResult.AsyncJobResultException {

        if(analyticsMetadata == null) {
            return;
        }

        setAsyncJobResultDataIfNotEmpty(asyncJobResult, "analyticsHomeUrl", analyticsMetadata.getAnalyticsHomeUrl());
        setAsyncJobResultDataIfNotEmpty(asyncJobResult, "analyticsCompanyId", analyticsMetadata.getAnalyticsCompanyId());
        setAsyncJobResultDataIfNotEmpty(asyncJobResult, "authorEnvReportSuite", analyticsMetadata.getAuthorEnvReportSuite());
        setAsyncJobResultDataIfNotEmpty(asyncJobResult, "publishEnvReportSuite", analyticsMetadata.getPublishEnvReportSuite());
    }

    /**
     * A null or empty value skips the write, so any value already stored under that key stays in
     * place.
     */
    void setAsyncJobResultDataIfNotEmpty(AsyncJobResult asyncJobResult, String key, String metadata) throws AsyncJobResult.AsyncJobResultException {
        if (StringUtils.isNotEmpty(metadata)) {
            asyncJobResult.setResultData(key, metadata);
        }
    }
}
