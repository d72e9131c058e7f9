/*
 * Answers GET requests on a fixed path by redirecting the browser to the frontend application,
 * with this instance's base URL in the aem query parameter. doGet builds the target through
 * getRedirectUrl, which joins the frontend URL with the instance URL. Both parts come from the
 * bound configuration when it is present, and otherwise from a constant and from the request
 * itself. The component activates only while a ToggleCondition service matching the named toggle
 * is registered, because that reference is static and mandatory.
 */
package com.adobe.aem.integrations.ajo.servlets;

import com.adobe.aem.integrations.ajo.AjoConfiguration;
import com.adobe.granite.toggle.api.ToggleCondition;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet used to redirect to the frontend application.
 */
@Component(service = Servlet.class, property = {
        "sling.servlet.methods=GET",
        "sling.servlet.paths=/bin/ajo/frontend"
}, reference = {
        @Reference(service = ToggleCondition.class, name = "toggleCondition", target = "(toggle.name=ft-sites-7041)", policy = ReferencePolicy.STATIC, cardinality = ReferenceCardinality.MANDATORY)
}, immediate = true)
@Designate(ocd = AjoConfiguration.class)
public class FrontendServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(FrontendServlet.class);

    public static final String FRONTEND_ULR = "https://experience.adobe.com/aem-outbound-marketing";
    public static final String AEM_URL_PARAM = "aem";

    private final AjoConfiguration configuration;

    @Activate
    public FrontendServlet(AjoConfiguration configuration) {
        this.configuration = configuration;
    }


    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {

        log.debug("Redirecting to frontend application...");

        String redirectUrl = getRedirectUrl(request);

        log.debug("Redirect URL: {}", redirectUrl);

        response.sendRedirect(redirectUrl);
    }

    private String getRedirectUrl(SlingHttpServletRequest request) {
        return getFrontendUrl() + "/?aem=" + getInstanceUrl(request);
    }

    private String getFrontendUrl() {
        return (configuration != null) ? configuration.frontendUrl() : FRONTEND_ULR;
    }

    private String getInstanceUrl(SlingHttpServletRequest request) {
        if (configuration != null && StringUtils.isNotBlank(configuration.instanceUrl())) {
            return configuration.instanceUrl();
        } else {
            return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        }
    }
}
