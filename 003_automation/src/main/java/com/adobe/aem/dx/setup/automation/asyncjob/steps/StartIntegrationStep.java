/*
 * Asks a remote integration service to create an integration for a site and records the returned
 * integration id for later steps. execute builds a JSON POST body from job properties, context
 * values and the process environment, sends it with authentication headers through the context's
 * HTTP client, and hands the body to processCreateIntegrationResponse. That method accepts a body
 * status of 201 or 202 that carries a non-empty integration id. It then writes the id and an
 * "inProgress" status to the site's integration resource, stores the id in AsyncJobResult under
 * "integrationId" for FetchStatusStep, and logs a step message. Any other response throws.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.steps;

import com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration.CloudEnvironmentDetailsDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration.CloudManagerProgramDetailsDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration.CreateIntegrationRequestDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration.IntegrationParamsDto;
import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.createintegration.CreateIntegrationResponseDto;
import com.adobe.aem.dx.setup.automation.asyncjob.util.HttpHeaderUtil;
import com.adobe.aem.dx.setup.automation.asyncjob.util.HttpResponseUtil;
import com.adobe.aem.dx.setup.automation.asyncjob.util.IntegrationConfContentUtil;
import com.adobe.aem.dx.setup.automation.asyncjob.util.RequestIdGenerator;
import com.adobe.aem.dx.setup.automation.asyncjob.util.StepUtil;
import com.adobe.aem.dx.setup.automation.monitoring.Metrics;
import com.adobe.granite.jobs.async.AsyncExecutionContext;
import com.adobe.granite.jobs.async.AsyncJobReportingService;
import com.adobe.granite.jobs.async.AsyncJobResult;
import com.adobe.granite.jobs.async.JobStep;
import com.adobe.granite.jobs.async.commons.AsyncJobMessageMetaData;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.event.jobs.Job;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartIntegrationStep implements JobStep {

    /**
     * Gson instances are thread-safe, so one static instance serves every step object for both
     * request and response JSON.
     */
    private static final Gson gson = new Gson();
    private static final Logger log = LoggerFactory.getLogger(StartIntegrationStep.class);

    @Override
    public void execute(@NotNull Job job, @Nullable AsyncExecutionContext executionContext)
            throws UnsupportedEncodingException, AsyncJobResult.AsyncJobResultException, PersistenceException {

        log.info("JobId: {} - Executing StartIntegration step", job.getId());
        long executionStartTime = System.currentTimeMillis();

        // Without the context there is no endpoint, client or credentials, so the step stops
        // before building the request.
        if (executionContext == null) {
            log.error(job.getId() + "-Missing executionContext in start Integration step");
            throw new RuntimeException(job.getId() + "-Missing executionContext in start Integration step");
        }

        StepUtil.addStepName(executionContext, "STEP_START_INTEGRATION");
        // The same endpoint key is used by FetchStatusStep, which appends the integration id to
        // it.
        String endpoint = executionContext.get("dxIntegrationEndpoint", String.class);

        log.info("JobId: {} - DX-Integration Fasttrack Service startIntegration endpoint: {}", job.getId(), endpoint);

        HttpPost postRequest = new HttpPost(endpoint);
        addHeaders(postRequest, executionContext, job.getId());
        HttpHeaderUtil.logHeaders(postRequest.getAllHeaders(), job.getId());

        CreateIntegrationRequestDto requestDTO = buildCreateIntegrationRequest(job, executionContext);

        String requestDTOString = gson.toJson(requestDTO);
        log.info("JobId: {} - CreateIntegrationRequest body: {}", job.getId(), requestDTOString);
        // The body is sent as UTF-8 JSON. The UnsupportedEncodingException in the signature comes
        // from this constructor.
        postRequest.setEntity(new StringEntity(requestDTOString, StandardCharsets.UTF_8.name()));

        String httpResponseEntityString;
        MetricsService metricsService = executionContext.get("metricsService", MetricsService.class);

        try {
            // The body is read before validation so it is logged even for a rejected response; any
            // failure in the call, read or validation is wrapped with the job id and its cause.
            CloseableHttpClient client = executionContext.get("httpClient", CloseableHttpClient.class);
            long apiStartTime = System.currentTimeMillis();
            HttpResponse response = client.execute(postRequest);

            httpResponseEntityString = HttpResponseUtil.getAndLogHttpEntityString(response,
                    job.getId(), "START_INTEGRATION");

            HttpResponseUtil.validateHttpResponseAndRecordMetrics(response, executionContext, "START_INTEGRATION",
                    metricsService, apiStartTime);
        } catch (Exception e) {
            log.error("JobId: " + job.getId() + "-Exception occurred during create integration call:" + e.getMessage());
            throw new RuntimeException("JobId: " + job.getId() + "-Exception occurred during create integration call ",
                    e);
        }

        // The completion metric and log are reached only when the response is accepted, since the
        // rejection path throws.
        processCreateIntegrationResponse(httpResponseEntityString, executionContext, job);
        Metrics.addMetricPerf(metricsService, executionStartTime, "STEP_START_INTEGRATION_COMPLETED");
        log.info("JobId: {} - Start Integration step completed", job.getId());
    }

    @Override
    public String getDescription() {
        return "Start Integration";
    }

    /**
     * Job properties are cast straight to String, so a property stored with another type fails
     * here with a ClassCastException.
     */
    private CreateIntegrationRequestDto buildCreateIntegrationRequest(Job job, AsyncExecutionContext executionContext){

        String siteName = (String) job.getProperty("siteName");
        String rsid = (String) job.getProperty("rsid");
        String domain = (String) job.getProperty("domain");
        String template = (String) job.getProperty("template");
        String technicalAccountId = executionContext.get("technicalAccountId", String.class);

        // The single domain becomes a one-element list; a missing domain property yields a list
        // holding one null.
        IntegrationParamsDto paramsDTO  = new IntegrationParamsDto(rsid, siteName, template, Arrays.asList(domain));
        Map<String, String> envVars = System.getenv();
        // The full process environment map goes to both detail DTO constructors.
        CloudEnvironmentDetailsDto environmentDetailsDTO = new CloudEnvironmentDetailsDto(envVars);
        CloudManagerProgramDetailsDto programDetailsDTO = new CloudManagerProgramDetailsDto(envVars);

        // Both "analytics" and "launch" are requested, matching the two solutions FetchStatusStep
        // later requires in a completed integration.
        return new CreateIntegrationRequestDto(environmentDetailsDTO, programDetailsDTO, paramsDTO,
                technicalAccountId, Arrays.asList("analytics", "launch"));
    }

    /**
     * Unlike the GET in FetchStatusStep, this request also declares a JSON content type because it
     * carries a body.
     */
    private void addHeaders(HttpPost postRequest, AsyncExecutionContext executionContext, String jobId){

        String token = executionContext.get("accessToken", String.class);
        String apiKey = executionContext.get("apiKey", String.class);
        String orgId = executionContext.get("orgId", String.class);

        postRequest.addHeader("Authorization", "Bearer " + token);
        postRequest.addHeader("x-api-key", apiKey);
        postRequest.addHeader("Content-Type", "application/json");
        // A new request id is derived from the job id each time the step runs.
        postRequest.addHeader("x-request-id", RequestIdGenerator.generateRequestId(jobId));
        postRequest.addHeader("x-gw-ims-org-id", orgId);
        postRequest.addHeader("X-OW-EXTRA-LOGGING", "on");
        postRequest.addHeader("x-job-id", jobId);
    }

    /**
     * Validates the parsed body and, on success, persists the id and status, stores the id in
     * result data and adds a step log entry.
     */
    private void processCreateIntegrationResponse(String httpResponseEntityString, AsyncExecutionContext executionContext,
                                                  Job job) throws AsyncJobResult.AsyncJobResultException, PersistenceException {

        CreateIntegrationResponseDto responseObj;

        try {
            responseObj = gson.fromJson(httpResponseEntityString, CreateIntegrationResponseDto.class);
        } catch(Exception ex) {
            log.error("JobId: " + job.getId() + "- Exception occurred during createintegration response processing: " + ex.getMessage());
            throw new RuntimeException("JobId: " + job.getId() + "- Exception occurred during createintegration response processing ", ex);
        }

        // Success needs all of: a parsed body, a body status of 201 or 202, a data object and a
        // non-empty integration id; any gap falls to the else branch.
        if(responseObj != null && (responseObj.getStatusCode() == HttpStatus.SC_CREATED || responseObj.getStatusCode() == HttpStatus.SC_ACCEPTED) &&
                responseObj.getData() != null && !StringUtils.isEmpty(responseObj.getData().getIntegrationId())) {

            log.info("JobId: {} - Successful response for startIntegration with integrationId: {}",
                    job.getId(),
                    responseObj.getData().getIntegrationId());

            String siteName = (String) job.getProperty("siteName");
            ResourceResolver resolver = executionContext.get("resourceResolver", ResourceResolver.class);

            // The site's integration resource gets the new id and then the status "inProgress",
            // both through the context's resource resolver.
            IntegrationConfContentUtil.updateIntegrationDataResourceProperty("integrationId",
                    responseObj.getData().getIntegrationId(), siteName, resolver, job.getId());
            IntegrationConfContentUtil.updateIntegrationDataResourceProperty("integrationStatus",
                    "inProgress", siteName, resolver, job.getId());

            AsyncJobResult asyncJobResult = executionContext.get("asyncJobResult", AsyncJobResult.class);
            AsyncJobReportingService jobReportingService = executionContext.get("jobReportingService", AsyncJobReportingService.class);

            // FetchStatusStep reads this key and fails at once if it is empty.
            asyncJobResult.setResultData("integrationId", responseObj.getData().getIntegrationId());
            AsyncJobMessageMetaData stepMsg = new AsyncJobMessageMetaData()
                    .withJobMessageType(AsyncJobMessageMetaData.Type.JOBSTEPLOG);

            // The message is recorded as a job-step log entry through the reporting service taken
            // from the context.
            jobReportingService.addJobExecutorLog(executionContext, stepMsg, "Integration started");

        } else {
            // Unlike the failure paths in FetchStatusStep, this branch throws without setting
            // "jobStatus" to failed.
            log.error(job.getId() + "-Create Integration API call failed with response: " + gson.toJson(responseObj));
            throw new RuntimeException(job.getId() + "-Create Integration API call failed with response: " + gson.toJson(responseObj));
        }
    }
}
