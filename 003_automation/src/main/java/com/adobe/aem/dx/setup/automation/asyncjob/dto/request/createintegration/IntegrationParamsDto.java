package com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration;

import java.util.List;

/**
 * Site parameters of an integration request: the report suite label, the site, its template and
 * its domains.
 */
public class IntegrationParamsDto
{
	private String rsid;
	private String siteName;
	private String template;
	private List<String> domains;

	/**
	 * Fields are set only here; the class has no getters or setters.
	 */
	public IntegrationParamsDto(String rsid, String siteName, String template, List<String> domains)
	{
		this.rsid = rsid;
		this.siteName = siteName;
		this.template = template;
		this.domains = domains;
	}
}
