/*
 * Tests the servlet's POST and GET on site and form paths through the AutomationFixture, which
 * sets up the mock context and the job manager and provides send and data. POST is checked for the
 * queued status, report suites, job properties and the access-controllable mixin it adds; GET is
 * checked for the JSON status it returns. Form pages are checked for the site they take from
 * sling:configRef, cq:conf or their own name, with and without FT_CQ-4350574, and two failing
 * POSTs are checked for their causes.
 */
package com.adobe.aem.dx.setup.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(SlingContextExtension.class)
class AnalyticsIntegrationSetupServletTest extends AutomationFixture {
    /**
     * Report suite names embed this value; with AEM_ENV_ID unset, "rs" becomes "rs<envId>a and
     * rs<envId>p".
     */
    private static final String ENV = System.getenv("AEM_ENV_ID") == null ? "<envId>" : System.getenv("AEM_ENV_ID");

    @Test
    void startIntegrationQueuesTheJob() throws Exception {
        setUp(0, Set.of(), 3, true);
        // The POST goes to a page under /content; its site, mysite, is the segment after /content.
        assertEquals(200, send("POST", "/content/mysite/en", Map.of("rsid", "rs")).getStatus());
        ValueMap data = data("mysite");
        assertEquals("queued", data.get("integrationStatus"));
        assertEquals("rs" + ENV + "a and rs" + ENV + "p", data.get("reportSuites"));
        Job job = jobManager.getJobById(data.get("jobId", String.class));
        assertEquals("mysite", job.getProperty("siteName"));
        assertEquals("rs", job.getProperty("rsid"));
        assertEquals("default", job.getProperty("template"));
        // Queuing the job also makes the site's sling:configs access-controllable.
        assertEquals("rep:AccessControllable", context.resourceResolver().getResource("/conf/mysite/sling:configs")
                .getValueMap().get("jcr:mixinTypes"));

        // A path under /conf instead of /content is rejected with 400.
        assertEquals(400, send("POST", "/conf/mysite", Map.of("rsid", "rs")).getStatus());
    }

    @Test
    void integrationStatus() throws Exception {
        setUp(0, Set.of(), 3, true);
        send("POST", "/content/mysite/en", Map.of("rsid", "rs"));
        // The GET after the POST returns the integration data as JSON.
        JsonObject status = JsonParser.parseString(send("GET", "/content/mysite/en", Map.of()).getOutputAsString()).getAsJsonObject();
        assertEquals(data("mysite").get("jobId"), status.get("jobId").getAsString());
        assertEquals("queued", status.get("integrationStatus").getAsString());
        assertTrue(status.get("jobExists").getAsBoolean());
        // lastModified is returned as epoch milliseconds of the stored Calendar.
        assertEquals(data("mysite").get("lastModified", java.util.Calendar.class).getTimeInMillis(), status.get("lastModified").getAsLong());

        // For failsite the GET answers 200 with an empty body.
        assertEquals("", send("GET", "/content/failsite/en", Map.of()).getOutputAsString());
        assertEquals(200, send("GET", "/content/failsite/en", Map.of()).getStatus());
        // GET rejects a /conf path with 400 as well.
        assertEquals(400, send("GET", "/conf/mysite", Map.of()).getStatus());
    }

    @Test
    void formsTakeTheirSiteFromTheFormConfiguration() throws Exception {
        // FT_CQ-4350574 is passed to the fixture as an extra argument.
        setUp(0, Set.of(), 3, true, "FT_CQ-4350574");
        context.create().resource("/conf/a/b");
        context.create().resource("/conf/b");
        // A sling:configRef of "/conf/a/b/" gives the site "a/b", the trailing slash dropped.
        context.create().resource("/content/forms/af/ref/jcr:content", "sling:configRef", "/conf/a/b/");
        // A cq:conf of "/conf/a/b" gives "b", as the expected map shows.
        context.create().resource("/content/forms/af/conf/jcr:content", "cq:conf", "/conf/a/b");
        context.create().resource("/conf/named");
        // A form with neither property takes its own name, here "named", as the site.
        context.create().resource("/content/forms/af/named");
        Map<String, String> expected = Map.of("ref", "a/b", "conf", "b", "named", "named");
        for (Map.Entry<String, String> form : expected.entrySet()) {
            send("POST", "/content/forms/af/" + form.getKey(), Map.of("rsid", "rs"));
            Job job = jobManager.getJobById(data(form.getValue()).get("jobId", String.class));
            assertEquals(form.getValue(), job.getProperty("siteName"));
            // Every form page gets the "forms" template.
            assertEquals("forms", job.getProperty("template"));
        }
    }

    @Test
    void formsWithoutTheToggleAreOrdinaryPages() throws Exception {
        setUp(0, Set.of(), 3, true);
        context.create().resource("/conf/forms");
        // Without that extra argument the sling:configRef is not used: the site is "forms", the
        // segment after /content, and the template is "default".
        context.create().resource("/content/forms/af/named/jcr:content", "sling:configRef", "/conf/mysite");
        send("POST", "/content/forms/af/named", Map.of("rsid", "rs"));
        assertEquals("default", jobManager.getJobById(data("forms").get("jobId", String.class)).getProperty("template"));
    }

    @Test
    void answerWithoutJobIdFails() throws Exception {
        // With false as the last argument, the POST fails with "did not return Job Id".
        setUp(0, Set.of(), 3, false);
        ServletException e = assertThrows(ServletException.class, () -> send("POST", "/content/mysite/en", Map.of("rsid", "rs")));
        assertTrue(e.getCause().getMessage().contains("did not return Job Id"));
        // No sling:configs resource was created for the failed request.
        assertNull(context.resourceResolver().getResource("/conf/mysite/sling:configs"));
    }

    @Test
    void siteWithoutConfFails() throws Exception {
        setUp(0, Set.of(), 3, true);
        // A page whose site has no /conf counterpart makes the POST fail with that missing path in
        // the cause's message.
        context.create().resource("/content/nosite/en", "jcr:primaryType", "cq:Page");
        ServletException e = assertThrows(ServletException.class, () -> send("POST", "/content/nosite/en", Map.of("rsid", "rs")));
        assertEquals("/conf/nosite resource doesn't exist", e.getCause().getMessage());
    }
}
