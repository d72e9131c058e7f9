/*
 * Creates the DTM_REACTOR cloud configuration page for a site as one job step, with child nodes
 * for the staging and production environments. execute reads the property, company, environment
 * ids and library URIs from the shared AsyncJobResult and siteName from the job. It then replaces
 * any existing page, ensures the cloud-config folder exists, creates the page through PageManager,
 * writes its properties and children, and commits once. Unlike CreateAnalyticsConfigStep it
 * catches nothing and sets no jobStatus, so a failure leaves execute before the timing metric is
 * recorded.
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

public class CreateCloudserviceConfigStep implements JobStep {

    private static final Logger log = LoggerFactory.getLogger(CreateCloudserviceConfigStep.class);

    // ======== OVERRIDE ========

    @Override
    public void execute(@NotNull Job job, @Nullable AsyncExecutionContext executionContext)
            throws WCMException, PersistenceException {

        // Taken before validation so the metric spans the whole step.
        long executionStartTime = System.currentTimeMillis();

        String jobId = job.getId();
        log.info("JobId: {} - Executing CreateCloudServiceConfig step", jobId);

        // Checked first because every later line reads from the context.
        StepUtil.validateNotNull(executionContext, AsyncExecutionContext.class.getName(), jobId);

        StepUtil.addStepName(executionContext, "STEP_CREATE_CLOUD_CONFIG");

        // Every input is read and checked before the existing config page is deleted or anything
        // is created.
        AsyncJobResult asyncJobResult = executionContext.get("asyncJobResult", AsyncJobResult.class);
        asyncJobResult = StepUtil.validateNotNull(asyncJobResult, AsyncJobResult.class.getName(), jobId);

        String property = (String) asyncJobResult.getResultData("propertyId");
        property = StepUtil.validateNotNullAndNotEmpty(property, "propertyId", jobId);

        String company = (String) asyncJobResult.getResultData("companyId");
        company = StepUtil.validateNotNullAndNotEmpty(company, "companyId", jobId);

        String stageEnvironment = (String) asyncJobResult.getResultData("stageEnvId");
        stageEnvironment = StepUtil.validateNotNullAndNotEmpty(stageEnvironment, "stageEnvId", jobId);

        String prodEnvironment = (String) asyncJobResult.getResultData("prodEnvId");
        prodEnvironment = StepUtil.validateNotNullAndNotEmpty(prodEnvironment, "prodEnvId", jobId);

        String stageLibrary = (String) asyncJobResult.getResultData("stageLibraryURI");
        stageLibrary = StepUtil.validateNotNullAndNotEmpty(stageLibrary, "stageLibraryURI", jobId);

        String prodLibrary = (String) asyncJobResult.getResultData("prodLibraryURI");
        prodLibrary = StepUtil.validateNotNullAndNotEmpty(prodLibrary, "prodLibraryURI", jobId);

        String siteName = (String) job.getProperty("siteName");
        siteName = StepUtil.validateNotNullAndNotEmpty(siteName, "siteName", jobId);

        ResourceResolver resolver = executionContext.get("resourceResolver", ResourceResolver.class);
        resolver = StepUtil.validateNotNull(resolver,ResourceResolver.class.getName(), jobId);

        String title = "Default Configuration";
        // The page path is this folder plus DTM_REACTOR, the same folder CreateAnalyticsConfigStep
        // uses for its own page.
        String cloudConfigsResourcePath = String.format(CloudConfigUtil.CLOUD_CONFIGS_PATH, siteName);

        // Deleting an existing page first lets a rerun create it under the same name; the folder
        // must then exist before create adds the page.
        CloudConfigUtil.deleteConfigResourceIfAlreadyExist(cloudConfigsResourcePath + "/" +
                                                                CloudConfigUtil.DTM_REACTOR, resolver);

        CloudConfigUtil.createCloudConfigFolderIfNotExist(cloudConfigsResourcePath, siteName, resolver, jobId, executionContext);

        PageManager pageManager = resolver.adaptTo(PageManager.class);

        if (pageManager != null) {
            // The third argument is the template path under /conf for this site, the fourth the
            // page title.
            Page page = pageManager.create(cloudConfigsResourcePath, CloudConfigUtil.DTM_REACTOR,
                                            "/conf/" + siteName, title);

            // Script tag header and footer components, both at rank 100, plus the IMS config id,
            // company and property, go on the page's content node.
            Resource contentResource = page.getContentResource();
            ModifiableValueMap contentValueMap = contentResource.adaptTo(ModifiableValueMap.class);
            contentValueMap.put("tagComponentFooter", "cq/dtm-reactor/components/scripttag/footer");
            contentValueMap.put("tagComponentFooterRank", 100);
            contentValueMap.put("tagComponentHeader", "cq/dtm-reactor/components/scripttag/header");
            contentValueMap.put("tagComponentHeaderRank", 100);
            contentValueMap.put("imsConfigId", "Adobe Launch");
            contentValueMap.put("company", company);
            contentValueMap.put("property", property);
            contentValueMap.put("sling:resourceType", "cq/dtm-reactor/components/conf/page");

            // Staging and production settings live in two nt:unstructured children of the content
            // node, each holding its environment id and library URI.
            Resource stagingResource = resolver.create(contentResource, "staging", null);
            ModifiableValueMap stagingResourceValueMap = stagingResource.adaptTo(ModifiableValueMap.class);
            stagingResourceValueMap.put("jcr:primaryType", "nt:unstructured");
            stagingResourceValueMap.put("environment", stageEnvironment);
            stagingResourceValueMap.put("libraryUri", stageLibrary);

            // Same shape as staging, filled from the production environment id and library URI.
            Resource prodResource = resolver.create(contentResource, "production", null);
            ModifiableValueMap prodResourceValueMap = prodResource.adaptTo(ModifiableValueMap.class);
            prodResourceValueMap.put("jcr:primaryType","nt:unstructured");
            prodResourceValueMap.put("environment", prodEnvironment);
            prodResourceValueMap.put("libraryUri", prodLibrary);

            // One commit persists the page properties and both child nodes together.
            resolver.commit();

        }else {
            log.error("JobId: {} -Adapting resource resolver to PageManager returned null", job.getId());
            // Nothing in execute catches this, so it propagates out of execute, skipping the
            // metric and the completion log.
            throw new RuntimeException("JobId: " + job.getId() + "-Adapting resource resolver to PageManager returned null");
        }

        // Reached only when every step above succeeded, so failed runs record no completion
        // metric.
        MetricsService metricsService = executionContext.get("metricsService", MetricsService.class);
        Metrics.addMetricPerf(metricsService, executionStartTime,"STEP_CREATE_CLOUD_CONFIG_COMPLETED");

        log.info("JobId: {} - CreateCloudServiceConfig step completed", job.getId());

    }

    @Override
    public String getDescription() {
        return "Create Cloud Config";
    }



}
