/*
 * Stand-in for the async job framework's command servlet (/bin/asynccommand): finds the
 * AsyncOperationConfigProviderService registered for the request's operation, adds a job with the
 * request's parameters on its topic through the JobManager, and answers "Job(Id:<id>)".
 */
package com.adobe.aem.stubs;

import com.adobe.granite.jobs.async.AsyncOperationConfigProviderService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class AsyncCommandServlet extends HttpServlet {
    public static final String PATH = "/bin/asynccommand";

    private final transient BundleContext bundleContext;
    private final transient JobManager jobManager;

    public AsyncCommandServlet(BundleContext bundleContext, JobManager jobManager) {
        this.bundleContext = bundleContext;
        this.jobManager = jobManager;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, Object> properties = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> properties.put(name, values[0]));
        AsyncOperationConfigProviderService operation = null;
        try {
            for (ServiceReference<AsyncOperationConfigProviderService> reference : bundleContext.getServiceReferences(
                    AsyncOperationConfigProviderService.class, "(operation=" + request.getParameter("operation") + ")")) {
                operation = bundleContext.getService(reference);
            }
        } catch (InvalidSyntaxException e) {
            throw new ServletException(e);
        }
        if (operation == null || !operation.canDoAsync(properties)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No async operation " + request.getParameter("operation"));
            return;
        }
        Job job = jobManager.addJob(operation.getTopicName(), properties);
        response.getWriter().print("<html><body>Job(Id:" + job.getId() + ")</body></html>");
        response.getWriter().flush();
    }
}
