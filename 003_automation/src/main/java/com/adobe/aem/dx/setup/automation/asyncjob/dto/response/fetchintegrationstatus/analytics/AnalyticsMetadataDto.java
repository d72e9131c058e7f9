/*
 * Holds analytics details for an integration status: a home URL, report suites for the author and
 * publish environments, and a company id. Either only the URL is set at construction, leaving the
 * other three null, or all four are given at once; setters can fill or replace any field later.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.analytics;

public class AnalyticsMetadataDto
{
	private String analyticsHomeUrl;
	private String authorEnvReportSuite;
	private String publishEnvReportSuite;
	private String analyticsCompanyId;

	/**
	 * The report suites and company id stay null here, so their getters return null until the
	 * matching setters are called.
	 */
	public AnalyticsMetadataDto(String analyticsHomeUrl)
	{
		this.analyticsHomeUrl = analyticsHomeUrl;
	}

	/**
	 * Arguments are assigned in order: URL, author suite, publish suite, company id; swapping the
	 * two suite strings would still compile but label each suite with the wrong environment.
	 */
	public AnalyticsMetadataDto(String analyticsHomeUrl, String authorEnvReportSuite, String publishEnvReportSuite,
			String analyticsCompanyId)
	{
		this.analyticsHomeUrl = analyticsHomeUrl;
		this.authorEnvReportSuite = authorEnvReportSuite;
		this.publishEnvReportSuite = publishEnvReportSuite;
		this.analyticsCompanyId = analyticsCompanyId;
	}

	/**
	 * @return the analyticsHomeUrl
	 */
	public String getAnalyticsHomeUrl()
	{
		return analyticsHomeUrl;
	}

	/**
	 * @param analyticsHomeUrl
	 *          the analyticsHomeUrl to set
	 */
	public void setAnalyticsHomeUrl(String analyticsHomeUrl)
	{
		this.analyticsHomeUrl = analyticsHomeUrl;
	}

	/**
	 * @return the authorEnvReportSuite
	 */
	public String getAuthorEnvReportSuite()
	{
		return authorEnvReportSuite;
	}

	/**
	 * @param authorEnvReportSuite
	 *          the authorEnvReportSuite to set
	 */
	public void setAuthorEnvReportSuite(String authorEnvReportSuite)
	{
		this.authorEnvReportSuite = authorEnvReportSuite;
	}

	/**
	 * @return the publishEnvReportSuite
	 */
	public String getPublishEnvReportSuite()
	{
		return publishEnvReportSuite;
	}

	/**
	 * @param publishEnvReportSuite
	 *          the publishEnvReportSuite to set
	 */
	public void setPublishEnvReportSuite(String publishEnvReportSuite)
	{
		this.publishEnvReportSuite = publishEnvReportSuite;
	}

	/**
	 * @return the analyticsCompanyId
	 */
	public String getAnalyticsCompanyId()
	{
		return analyticsCompanyId;
	}

	/**
	 * @param analyticsCompanyId
	 *          the analyticsCompanyId to set
	 */
	public void setAnalyticsCompanyId(String analyticsCompanyId)
	{
		this.analyticsCompanyId = analyticsCompanyId;
	}

}
