/*
 * Helpers for adaptive form pages under /content/forms/af/: they test whether the request's
 * resource lies there, check the form feature toggle, and derive a form name. getFormName reads
 * configuration references from the page's jcr:content node and falls back to the last segment of
 * the page path.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import com.adobe.granite.toggle.api.ToggleRouter;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;

public class FormUtils {
    public static final String AEM_DX_FASTTRACK_FORM_FEATURE_TOGGLE_NAME = "FT_CQ-4350574";
    private static final String AF_ROOT = "/content/forms/af/";
    private static final String CONF_ROOT = "/conf/";
    private static final String JCR_PATH = "/jcr:content";
    private static final String CONF_PROPERTY = "cq:conf";
    private static final String SLING_CONFIGREF_PROPERTY = "sling:configRef";

    public static boolean isPageTypeForms(SlingHttpServletRequest request) {
        String path = request.getResource().getPath();
        return (StringUtils.startsWith(path, AF_ROOT));
    }

    public static boolean isFormsFasttrackToggleEnabled(ToggleRouter toggleRouter) {
        return toggleRouter.isEnabled(AEM_DX_FASTTRACK_FORM_FEATURE_TOGGLE_NAME);
    }

    /**
     * Resolution order: sling:configRef "/conf/myform/" gives "myform" and "/conf/a/b" gives
     * "a/b"; failing that, cq:conf "/conf/a/b" gives "b"; failing that, the path
     * /content/forms/af/x/y gives "y"; outside the forms root the result is null.
     */
    public static String getFormName(SlingHttpServletRequest request) {
        String path = request.getResource().getPath();
        Resource resource = request.getResourceResolver().getResource(path + JCR_PATH);
        if (resource != null) {
            String containerPath = (String) resource.getValueMap().get(SLING_CONFIGREF_PROPERTY);
            // StringUtils.startsWith is false for null, so a missing property falls through to the
            // next source instead of failing.
            if (StringUtils.startsWith(containerPath, CONF_ROOT)) {
                return StringUtils.endsWith(containerPath, "/")
                        ? StringUtils.substringAfter(StringUtils.chop(containerPath), CONF_ROOT)
                        : StringUtils.substringAfter(containerPath, CONF_ROOT);
            } else {
                containerPath = (String) resource.getValueMap().get(CONF_PROPERTY);
                if (StringUtils.startsWith(containerPath, CONF_ROOT)) {
                    // Unlike sling:configRef, only the last segment of cq:conf is kept.
                    return StringUtils.substringAfterLast(containerPath,"/");
                }
            }
        }

        return StringUtils.startsWith(path, AF_ROOT)
                ? StringUtils.substringAfterLast(path, "/")
                : null;
    }
}
