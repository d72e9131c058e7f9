/*
 * Carries one site's stored integration state for the servlet's GET handler, which fills it once
 * through the constructor and serializes it with Gson, so the field names become the JSON keys.
 */
package com.adobe.aem.dx.setup.automation.ui.dto.request.analyticsintegrationsetupservlet;

public class FetchIntegrationDataResourceDto {

    /**
     * Id of the asynchronous job last queued for this site.
     */
    private String jobId;
    private String integrationStatus;
    /**
     * Epoch milliseconds, converted from the stored Calendar.
     */
    private long lastModified;
    /**
     * True when the job manager still finds a job for jobId at read time.
     */
    private Boolean jobExists;
    private String analyticsHomeUrl;
    /**
     * Built by the servlet as label, environment id and "a", then " and ", then the same with "p",
     * e.g. "abce1a and abce1p".
     */
    private String reportSuites;

    public FetchIntegrationDataResourceDto(String jobId, String integrationStatus, long lastModified,
            Boolean jobExists, String analyticsHomeUrl, String reportSuites) {
        this.jobId = jobId;
        this.integrationStatus = integrationStatus;
        this.lastModified = lastModified;
        this.jobExists = jobExists;
        this.analyticsHomeUrl = analyticsHomeUrl;
        this.reportSuites = reportSuites;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getIntegrationStatus() {
        return integrationStatus;
    }

    public void setIntegrationStatus(String integrationStatus) {
        this.integrationStatus = integrationStatus;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public Boolean getJobExists() {
        return jobExists;
    }

    public void setJobExists(Boolean jobExists) {
        this.jobExists = jobExists;
    }

    public String getAnalyticsHomeUrl() {
        return analyticsHomeUrl;
    }

    public void setAnalyticsHomeUrl(String analyticsHomeUrl) {
        this.analyticsHomeUrl = analyticsHomeUrl;
    }

    public String getReportSuites() {
        return reportSuites;
    }

    public void setReportSuites(String reportSuites) {
        this.reportSuites = reportSuites;
    }
}
