/*
 * Runs the integration job end to end against the fixture's stub host, and also exercises two job
 * steps on their own. The end-to-end tests post to a site page, look up the job id stored in the
 * site's integration data and wait for the job to finish. They then check the status, the cloud
 * configuration content under /conf/<site>/settings/cloudconfigs and the retry counts. fetch
 * drives FetchStatusStep against a throwaway local HTTP server with a hand-built execution
 * context, and rerunReplacesTheCloudConfig calls CreateCloudserviceConfigStep twice on one job to
 * show that it overwrites.
 */
package com.adobe.aem.dx.setup.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.dx.setup.automation.asyncjob.steps.CreateCloudserviceConfigStep;
import com.adobe.aem.dx.setup.automation.asyncjob.steps.FetchStatusStep;
import com.adobe.aem.stubs.HostJobManager;
import com.adobe.granite.jobs.async.AsyncExecutionContext;
import com.adobe.granite.jobs.async.AsyncJobResult;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Each test gets a fresh repository and must call setUp itself with its own server behaviour.
 */
@ExtendWith(SlingContextExtension.class)
class IntegrationJobExecutorTest extends AutomationFixture {

    /** Posts the integration for the site and waits for its job; gives the job as queued. */
    private Job runJob(String site) throws Exception {
        // Posting stores a jobId in the site's integration data, which is how the job is found on
        // the next line.
        send("POST", "/content/" + site + "/en", Map.of("rsid", site));
        Job job = jobManager.getJobById(data(site).get("jobId", String.class));
        // awaitFinished must return true within the 10_000 limit; the returned Job is the one
        // looked up before waiting, and tests read its retry count afterwards.
        assertTrue(jobManager.awaitFinished(job.getId(), 10_000));
        return job;
    }

    /**
     * Gives the jcr:content of a cloud configuration page, or null when the page was never
     * written, which failedIntegrationEndsWithoutRetry relies on.
     */
    private ValueMap content(String site, String page) {
        context.resourceResolver().refresh();
        Resource resource = context.resourceResolver().getResource("/conf/" + site + "/settings/cloudconfigs/" + page + "/jcr:content");
        return resource == null ? null : resource.getValueMap();
    }

    @Test
    void integrationJobCreatesTheCloudConfigs() throws Exception {
        // No in-progress answers, no failing sites, 3 retries allowed and the config provider
        // registered.
        setUp(0, Set.of(), 3, true);
        activateExecutor();
        Job job = runJob("mysite");
        assertEquals("success", data("mysite").get("integrationStatus"));
        assertEquals("https://analytics.example/mysite", data("mysite").get("analyticsHomeUrl"));
        assertEquals("COmysite", content("mysite", "dtm-reactor").get("company"));
        assertEquals("PRmysite", content("mysite", "dtm-reactor").get("property"));
        // The staging environment is read from a child node of jcr:content, not from a property.
        assertEquals("ENmysitestage", context.resourceResolver().getResource(
                "/conf/mysite/settings/cloudconfigs/dtm-reactor/jcr:content/staging").getValueMap().get("environment"));
        assertEquals("mysitep", content("mysite", "analyticsconnector").get("reportsuites"));
        assertEquals("company-mysite", content("mysite", "analyticsconnector").get("x-proxy-global-company-id"));
        // The step log holds exactly one entry for this job id.
        assertEquals(1, stepLog.getLog(job.getId()).size());
        // After completion a GET on the same page reports jobExists as false.
        assertFalse(JsonParser.parseString(send("GET", "/content/mysite/en", Map.of()).getOutputAsString())
                .getAsJsonObject().get("jobExists").getAsBoolean());
    }

    @Test
    void siteNameOutsideLatin1ReachesTheIntegrationIntact() throws Exception {
        setUp(0, Set.of(), 3, true);
        // A site whose name is outside Latin-1 is added beyond the two setUp sites; the
        // PR-prefixed property coming back with that name unchanged shows it survives the servlet,
        // the HTTP call and the repository.
        context.create().resource("/conf/сайт");
        context.create().resource("/content/сайт/en", "jcr:primaryType", "cq:Page");
        activateExecutor();
        runJob("сайт");
        assertEquals("PRсайт", content("сайт", "dtm-reactor").get("property"));
    }

    @Test
    void failedIntegrationEndsWithoutRetry() throws Exception {
        // failsite is in the failing set: the job must end after one run with retryCount 0 and
        // write nothing under /conf/failsite/settings.
        setUp(0, Set.of("failsite"), 3, true);
        activateExecutor();
        Job job = runJob("failsite");
        assertEquals("failed", data("failsite").get("integrationStatus"));
        assertEquals(0, job.getRetryCount());
        assertNull(content("failsite", "dtm-reactor"));
        assertNull(context.resourceResolver().getResource("/conf/failsite/settings"));
    }

    @Test
    void inProgressIsRetriedFromTheFetchStep() throws Exception {
        // Two in-progress polls with 3 retries allowed; the test expects the job to succeed with
        // retryCount 2, one retry per in-progress answer.
        setUp(2, Set.of(), 3, true);
        activateExecutor();
        Job job = runJob("mysite");
        assertEquals(2, job.getRetryCount());
        assertEquals("success", data("mysite").get("integrationStatus"));
        // the integration was created once: the retries resumed at the fetch step
        assertEquals("int-1", data("mysite").get("integrationId"));
    }

    @Test
    void retryLimitEndsTheJobFailed() throws Exception {
        // Five in-progress polls but only 2 retries: the job stops at retryCount 2 while the
        // server is still in progress, and the status ends as failed.
        setUp(5, Set.of(), 2, true);
        activateExecutor();
        Job job = runJob("mysite");
        assertEquals(2, job.getRetryCount());
        assertEquals("failed", data("mysite").get("integrationStatus"));
    }

    /** Runs FetchStatusStep against a server that answers the given body; gives the context. */
    private AsyncExecutionContext fetch(String body, AsyncJobResult result) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the endpoint URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body with HTTP 200; the cases differ only in the statusCode and
        // data inside the JSON body.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        AsyncExecutionContext executionContext = new AsyncExecutionContext();
        // The finally block stops the server even when the step throws something other than a
        // RuntimeException.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // These keys are the context the step is given: job id, result holder, HTTP client and
            // integrations endpoint; integrationId is put into the result beforehand, as if the
            // integration already existed.
            executionContext.set("jobId", "job");
            executionContext.set("asyncJobResult", result);
            executionContext.set("httpClient", client);
            executionContext.set("dxIntegrationEndpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/integrations");
            result.setResultData("integrationId", "int-1");
            // A separate job manager with a 60_000 setting and a no-op callback only supplies a
            // Job to pass in.
            Job job = new HostJobManager(context.bundleContext(), 3, 60_000, () -> { }).addJob("test", Map.of());
            try {
                // A RuntimeException's message is stored under error, so a case can assert on the
                // message instead of on the throw.
                new FetchStatusStep().execute(job, executionContext);
            } catch (RuntimeException e) {
                executionContext.set("error", e.getMessage());
            }
        } finally {
            server.stop(0);
        }
        return executionContext;
    }

    /**
     * Builds a statusCode 200 body holding one integration with the given status and the given
     * comma-separated solution objects.
     */
    private static String integration(String status, String solutions) {
        return "{\"statusCode\":200,\"data\":{\"integrations\":[{\"status\":\"" + status + "\",\"solutions\":[" + solutions + "]}]}}";
    }

    @Test
    void fetchStatusResponseRules() throws Exception {
        // A statusCode of 500 inside the body marks the job failed without throwing.
        AsyncExecutionContext notOk = fetch("{\"statusCode\":500}", new AsyncJobResult());
        assertEquals("failed", notOk.get("jobStatus", String.class));

        // An empty integrations list throws, so jobStatus stays unset and the message is kept
        // under error.
        AsyncExecutionContext none = fetch("{\"statusCode\":200,\"data\":{\"integrations\":[]}}", new AsyncJobResult());
        assertNull(none.get("jobStatus", String.class));
        assertTrue(none.get("error", String.class).contains("No integration data received"));

        // A launch solution with two completed tasks, a property, a company and staging and
        // production environments.
        String launch = "{\"solution\":\"launch\",\"tasksCompleted\":[{\"task\":\"t1\"},{\"task\":\"t2\"}],"
                + "\"metadata\":{\"propertyId\":\"P\",\"companyId\":\"C\",\"environments\":{\"staging\":{\"id\":\"S\",\"library\":\"SL\"},"
                + "\"production\":{\"id\":\"R\",\"library\":\"RL\"}}}}";
        AsyncJobResult withoutAnalytics = new AsyncJobResult();
        // Launch without analytics fails the job, yet completedTasks is still recorded as an
        // upper-cased solution header followed by one task per line.
        AsyncExecutionContext noAnalytics = fetch(integration("COMPLETED", launch), withoutAnalytics);
        assertEquals("failed", noAnalytics.get("jobStatus", String.class));
        assertEquals("LAUNCH:\nt1\nt2\n", withoutAnalytics.getResultData("completedTasks"));

        // Analytics without launch fails the job as well.
        AsyncExecutionContext noLaunch = fetch(integration("COMPLETED", "{\"solution\":\"analytics\",\"metadata\":{}}"), new AsyncJobResult());
        assertEquals("failed", noLaunch.get("jobStatus", String.class));

        AsyncJobResult completed = new AsyncJobResult();
        // With both solutions there is no error, the production library and analytics home URL
        // reach the result, and analyticsCompanyId stays unset because the analytics metadata has
        // none.
        AsyncExecutionContext ok = fetch(integration("COMPLETED", launch + ",{\"solution\":\"analytics\",\"metadata\":{\"analyticsHomeUrl\":\"H\"}}"), completed);
        assertNull(ok.get("error", String.class));
        assertEquals("RL", completed.getResultData("prodLibraryURI"));
        assertEquals("H", completed.getResultData("analyticsHomeUrl"));
        assertNull(completed.getResultData("analyticsCompanyId"));
    }

    @Test
    void rerunReplacesTheCloudConfig() throws Exception {
        // No activateExecutor here, so the posted job is never run by an executor and the step is
        // called on it directly.
        setUp(0, Set.of(), 3, true);
        send("POST", "/content/mysite/en", Map.of("rsid", "rs"));
        Job job = jobManager.getJobById(data("mysite").get("jobId", String.class));
        for (String environment : new String[] {"first", "second"}) {
            AsyncJobResult result = new AsyncJobResult();
            // Each value is prefixed with the run name, for example first-stageEnvId, so the
            // second run's values can be told apart from the first.
            for (String key : new String[] {"propertyId", "companyId", "stageEnvId", "prodEnvId", "stageLibraryURI", "prodLibraryURI"}) {
                result.setResultData(key, environment + "-" + key);
            }
            AsyncExecutionContext executionContext = new AsyncExecutionContext();
            executionContext.set("asyncJobResult", result);
            executionContext.set("resourceResolver", context.resourceResolver());
            // After each run the staging environment must equal that run's stageEnvId, so the
            // second run overwrites the first.
            new CreateCloudserviceConfigStep().execute(job, executionContext);
            assertEquals(environment + "-stageEnvId", context.resourceResolver().getResource(
                    "/conf/mysite/settings/cloudconfigs/dtm-reactor/jcr:content/staging").getValueMap().get("environment"));
        }
        // A result with none of the keys makes the step throw, and the second run's config must
        // still be in place afterwards.
        AsyncExecutionContext missing = new AsyncExecutionContext();
        missing.set("asyncJobResult", new AsyncJobResult());
        missing.set("resourceResolver", context.resourceResolver());
        assertThrows(RuntimeException.class, () -> new CreateCloudserviceConfigStep().execute(job, missing));
        assertEquals("second-stageEnvId", context.resourceResolver().getResource(
                "/conf/mysite/settings/cloudconfigs/dtm-reactor/jcr:content/staging").getValueMap().get("environment"));
    }
}
