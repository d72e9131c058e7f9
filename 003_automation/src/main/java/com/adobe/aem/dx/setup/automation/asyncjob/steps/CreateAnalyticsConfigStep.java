/*
 * Writes an Analytics connector configuration page into a site's cloud-config folder as one job
 * step. execute records the step name and delegates to createAnalyticsConfig. That method replaces
 * any existing page, ensures the folder exists, creates the page, lets addPropertiesToConfigPage
 * fill its content node from the company id and report suite in the shared AsyncJobResult, then
 * commits. Failures there are logged and not rethrown, so jobStatus is still set to completed.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.steps;

import com.adobe.aem.dx.setup.automation.asyncjob.util.CloudConfigUtil;
import com.adobe.aem.dx.setup.automation.asyncjob.util.StepUtil;
import com.adobe.aem.dx.setup.automation.monitoring.Metrics;
import com.adobe.granite.jobs.async.AsyncExecutionContext;
import com.adobe.granite.jobs.async.AsyncJobResult;
import com.adobe.granite.jobs.async.JobStep;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.event.jobs.Job;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateAnalyticsConfigStep implements JobStep {

    private static final Logger log = LoggerFactory.getLogger(CreateAnalyticsConfigStep.class);

    // ======== OVERRIDE ========

    @Override
    public void execute(@NotNull Job job, @Nullable AsyncExecutionContext executionContext)
            throws PersistenceException, WCMException {

        long executionStartTime = System.currentTimeMillis();

        String jobId = job.getId();
        log.info("JobId: {} - Executing CreateAnalyticsConfig step", jobId);

        StepUtil.validateNotNull(executionContext, AsyncExecutionContext.class.getName(), jobId);

        // Runs before the try block, so the name is added even when the config work then fails.
        StepUtil.addStepName(executionContext, "STEP_CREATE_ANALYTICS_CONFIG");

        // Exceptions from createAnalyticsConfig, including the RuntimeException raised when no
        // PageManager is available, stop here and are only logged.
        try {
            createAnalyticsConfig(executionContext, job);
        }catch (Exception ex) {
            log.error("JobId: {} - Exception in CreateAnalyticsConfig step", job.getId(), ex);
        }

        // this should be set only after the step is finished
        executionContext.set("jobStatus", "completed");

        // Read only after jobStatus is set; the time since executionStartTime is reported under
        // the completed metric name whether or not the config work succeeded.
        MetricsService metricsService = executionContext.get("metricsService", MetricsService.class);
        Metrics.addMetricPerf(metricsService, executionStartTime,"STEP_CREATE_ANALYTICS_CONFIG_COMPLETED");

        log.info("JobId: {} - CreateAnalyticsConfig step completed", job.getId());

    }

    @Override
    public String getDescription() {
        return "Create Analytics Config";
    }


    // ======== PRIVATE METHODS ========


    private void createAnalyticsConfig(AsyncExecutionContext executionContext, Job job) throws WCMException, PersistenceException {

        String jobId = job.getId();

        // The validated value replaces the raw lookup, and the same pattern follows for the
        // resolver and siteName.
        AsyncJobResult asyncJobResult = executionContext.get("asyncJobResult", AsyncJobResult.class);
        asyncJobResult = StepUtil.validateNotNull(asyncJobResult,AsyncJobResult.class.getName(), jobId);

        ResourceResolver resolver = executionContext.get("resourceResolver", ResourceResolver.class);
        resolver = StepUtil.validateNotNull(resolver,ResourceResolver.class.getName(), jobId);

        String siteName = (String) job.getProperty("siteName");
        siteName = StepUtil.validateNotNullAndNotEmpty(siteName, "siteName", jobId);

        // siteName fills the CLOUD_CONFIGS_PATH format to give the parent folder, and the page
        // goes under it as ANALYTICS_CONNECTOR.
        String cloudConfigsResourcePath = String.format(CloudConfigUtil.CLOUD_CONFIGS_PATH, siteName);

        String configResourceName = CloudConfigUtil.ANALYTICS_CONNECTOR;
        // Removing an old page first lets a rerun create the page under the same name with fresh
        // properties.
        CloudConfigUtil.deleteConfigResourceIfAlreadyExist(cloudConfigsResourcePath + "/" + configResourceName, resolver);

        // The parent folder has to exist before pageManager.create can add a child page to it.
        CloudConfigUtil.createCloudConfigFolderIfNotExist(cloudConfigsResourcePath, siteName, resolver, jobId, executionContext);

        PageManager pageManager = resolver.adaptTo(PageManager.class);

        if (pageManager != null) {
            Page page = pageManager.create(cloudConfigsResourcePath, configResourceName, "/conf/" + siteName, "Adobe Analytics");
            addPropertiesToConfigPage(page, asyncJobResult, jobId);
            // Persists the content properties set by addPropertiesToConfigPage; without it they
            // stay pending in the resolver.
            resolver.commit();
        }else {
            log.error("JobId: {} -Adapting resource resolver to PageManager returned null", job.getId());
            // Thrown to stop the work, but execute catches it, so the job is still marked
            // completed.
            throw new RuntimeException("JobId: " + job.getId() + "-Adapting resource resolver to PageManager returned null");
        }
    }

    private void addPropertiesToConfigPage(Page page, AsyncJobResult asyncJobResult, String jobId) {

        Resource contentResource = page.getContentResource();
        ModifiableValueMap contentValueMap = contentResource.adaptTo(ModifiableValueMap.class);

        // Both values are read and checked before any property is written to the content node.
        String analyticsCompanyId = (String) asyncJobResult.getResultData("analyticsCompanyId");
        analyticsCompanyId = StepUtil.validateNotNullAndNotEmpty(analyticsCompanyId, "analyticsCompanyId", jobId);

        String publishEnvRSID = (String) asyncJobResult.getResultData("publishEnvReportSuite");
        publishEnvRSID = StepUtil.validateNotNullAndNotEmpty(publishEnvRSID, "publishEnvReportSuite", jobId);

        contentValueMap.put("sling:resourceType", "cq/analyticsconnector/components/conf/page");
        contentValueMap.put("sling:resourceSuperType", "cq/cloudserviceconfigs/components/configpage");
        contentValueMap.put("jcr:primaryType", "cq:PageContent");
        // IMS authentication with imsConfigId "Adobe Launch", the same id
        // CreateCloudserviceConfigStep writes on its config page.
        contentValueMap.put("authentication", "IMS");
        contentValueMap.put("imsConfigId", "Adobe Launch");
        // The one publish report suite id fills both reportsuite and reportsuites.
        contentValueMap.put("reportsuite", publishEnvRSID);
        contentValueMap.put("reportsuites", publishEnvRSID);
        contentValueMap.put("x-proxy-global-company-id", analyticsCompanyId);

    }
}
