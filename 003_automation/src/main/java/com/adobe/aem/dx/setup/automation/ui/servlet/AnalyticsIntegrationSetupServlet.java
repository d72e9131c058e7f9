/*
 * Serves JSON on cq:Page resources to start and report an analytics integration for the page's
 * site. POST derives site and template, submits an in-process request to the asynchronous command
 * handler, parses the job id from its captured response, and stores report suites, job id and a
 * queued status on the site's integration data resource. GET reads those properties back, checks
 * whether the job manager still knows the job, and returns them as JSON. Both switch to form-based
 * naming when the forms toggle is on and the page is a forms page.
 */
package com.adobe.aem.dx.setup.automation.ui.servlet;

import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.AEM_DX_FASTTRACK_FEATURE_TOGGLE_NAME;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_SERVLET_SELECTOR;
import static org.apache.sling.api.servlets.ServletResolverConstants.SLING_SERVLET_EXTENSIONS;
import static org.apache.sling.api.servlets.ServletResolverConstants.SLING_SERVLET_METHODS;
import static org.apache.sling.api.servlets.ServletResolverConstants.SLING_SERVLET_RESOURCE_TYPES;
import static org.apache.sling.api.servlets.ServletResolverConstants.SLING_SERVLET_SELECTORS;

import com.adobe.aem.dx.setup.automation.asyncjob.util.FormUtils;
import com.adobe.aem.dx.setup.automation.asyncjob.util.IntegrationConfContentUtil;
import com.adobe.aem.dx.setup.automation.ui.dto.request.analyticsintegrationsetupservlet.FetchIntegrationDataResourceDto;
import com.adobe.granite.toggle.api.ToggleCondition;
import com.adobe.granite.toggle.api.ToggleRouter;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound only for GET and POST with the integration selector and json extension; the static
 * mandatory toggle condition reference keeps the component inactive until a condition with the
 * fast-track toggle name is registered.
 */
@Component(service = Servlet.class, property = {
        SLING_SERVLET_METHODS + "=" + HttpConstants.METHOD_POST,
        SLING_SERVLET_METHODS + "=" + HttpConstants.METHOD_GET,
        SLING_SERVLET_SELECTORS + "=" + INTEGRATION_SERVLET_SELECTOR,
        SLING_SERVLET_RESOURCE_TYPES + "=" + "cq:Page",
        SLING_SERVLET_EXTENSIONS + "=" + "json"
}, reference = @Reference(
        name = "toggleCondition",
        service = ToggleCondition.class,
        target = "(toggle.name=" + AEM_DX_FASTTRACK_FEATURE_TOGGLE_NAME + ")",
        policy = ReferencePolicy.STATIC,
        cardinality = ReferenceCardinality.MANDATORY
))
public class AnalyticsIntegrationSetupServlet extends SlingAllMethodsServlet {

    @Reference
    private SlingRequestProcessor requestProcessor;

    @Reference
    private RequestResponseFactory requestResponseFactory;

    @Reference
    private JobManager jobManager;

    @Reference(policyOption = ReferencePolicyOption.GREEDY)
    private ToggleRouter toggleRouter;

    // Gson instances are thread-safe, so one serves all requests.
    private static final Gson gson = new Gson();
    private static final Logger log = LoggerFactory.getLogger(AnalyticsIntegrationSetupServlet.class);
    private static final String CONTENT_PATH = "/content";
    // DOTALL lets the capture span newlines and the greedy group runs to the last ")" in the text;
    // "Job(Id:abc)" yields "abc".
    private static final Pattern JOB_ID_PATTERN = Pattern.compile("Job\\(Id:(.*)\\)", Pattern.DOTALL);

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");

            String siteName = getSiteName(request, toggleRouter);

            // A page outside /content that is not a forms page has no site and gets 400 with no
            // body.
            if (siteName == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            ResourceResolver resolver = request.getResourceResolver();
            Resource resource = IntegrationConfContentUtil.fetchIntegrationDataResource(siteName, resolver);
            // Without stored integration data the response has an empty body and the default
            // status.
            if (resource == null) {
                return;
            }
            ModifiableValueMap properties = resource.adaptTo(ModifiableValueMap.class);
            String jobId = (String) properties.get("jobId");
            String integrationStatus = (String) properties.get("integrationStatus");
            Calendar lastModified = (Calendar) properties.get("lastModified");
            String analyticsHomeUrl = (String) properties.get("analyticsHomeUrl");
            String reportSuites = (String) properties.get("reportSuites");

            Job job = jobManager.getJobById(jobId);
            Boolean jobExists = (job == null) ? false : true;

            FetchIntegrationDataResourceDto requestDTO = new FetchIntegrationDataResourceDto(jobId, integrationStatus, lastModified.getTimeInMillis(), jobExists, analyticsHomeUrl, reportSuites);
            String requestDTOString = gson.toJson(requestDTO);

            response.getOutputStream().print(requestDTOString);

        } catch (Exception e) {
            log.error("Error while starting analytics integration", e);
            throw new ServletException(e);
        }
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException {

        try {
            String siteName = getSiteName(request, toggleRouter);
            String template = getTemplate(request, toggleRouter);

            // getTemplate always returns "default" or "forms", so only a missing site leads to 400
            // here.
            if (siteName == null || template == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Also the label from which the stored report suite ids are built.
            String rsidLabel = request.getParameter("rsid");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("rsid", rsidLabel);
            params.put("siteName", siteName);
            params.put("template", template);
            params.put("operation", "Analytics Integration");

            //Creating new request for /bin/asynccommand
            HttpServletRequest req = requestResponseFactory.createRequest(HttpConstants.METHOD_POST, "/bin/asynccommand", params);
            ResourceResolver resolver = request.getResourceResolver();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            HttpServletResponse res = requestResponseFactory.createResponse(stream);

            // Runs synchronously in this thread with the caller's resolver, so it has the caller's
            // permissions; the whole response body lands in stream.
            requestProcessor.processRequest(req, res, resolver);

            //Fetch the jobId from response.
            String jobId = getJobId(stream);

            log.info("Analytics Integration Job queued, id: {}", jobId);

            //update properties in integration data resource
            IntegrationConfContentUtil.updateIntegrationDataResourceProperty("reportSuites", getReportSuiteIds(rsidLabel), siteName, resolver, jobId);
            // Written one property at a time after the job id is known; if parsing fails none is
            // written, and the client gets no body either way.
            IntegrationConfContentUtil.updateIntegrationDataResourceProperty("jobId", jobId, siteName, resolver, jobId);
            IntegrationConfContentUtil.updateIntegrationDataResourceProperty("integrationStatus", "queued", siteName, resolver, jobId);

        } catch (Exception e) {
            log.error("Error while starting analytics integration", e);
            throw new ServletException(e);
        }

    }

    // Decodes the captured bytes with the platform default charset and takes the first match; no
    // match throws, which doPost turns into a ServletException before any property update.
    private String getJobId(ByteArrayOutputStream stream) throws Exception {
        String htmlresponse = stream.toString();
        Matcher m = JOB_ID_PATTERN.matcher(htmlresponse);
        if (m.find()) {
            return m.group(1);
        } else {
            throw new RuntimeException(" Async Job framework did not return Job Id in html response");
        }
    }

    // Outside the forms case, the site is the second path segment when the first is "content":
    // "/content/mysite/en" gives "mysite", while "/content" alone or "/conf/x" give null; split
    // drops empty tokens, so the leading slash adds none.
    private static String getSiteName(SlingHttpServletRequest request, ToggleRouter toggleRouter) {
        if (FormUtils.isFormsFasttrackToggleEnabled(toggleRouter) && FormUtils.isPageTypeForms(request))
            return FormUtils.getFormName(request);
        else {
            String path = request.getResource().getPath();
            String[] names = StringUtils.split(path, "/");

            String siteName = null;
            if (names != null && names.length > 1) {
                if (StringUtils.equals("/" + names[0], CONTENT_PATH)) {
                    siteName = names[1];
                }
            }
            return siteName;
        }
    }

    // Uses AEM_ENV_ID, or the literal "<envId>" when it is unset or empty: label "abc" with "e1"
    // gives "abce1a and abce1p", and a null label prints as "null".
    private static String getReportSuiteIds(String label ) {
        String envId = System.getenv("AEM_ENV_ID");
        if(StringUtils.isEmpty(envId)){
            envId = "<envId>";
        }

        return String.format("%s%sa and %s%sp", label, envId, label, envId);
    }

    // "forms" only for a forms page with the fast-track toggle on; every other request gets
    // "default".
    private static String getTemplate(SlingHttpServletRequest request, ToggleRouter toggleRouter) {
        String template = "default";
        if (FormUtils.isPageTypeForms(request) && FormUtils.isFormsFasttrackToggleEnabled(toggleRouter))
            template = "forms";

        return template;
    }
}
