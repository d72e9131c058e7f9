/*
 * Wraps the array of per-integration status entries in a fetch-status response; the array is
 * stored and returned by reference, so null or empty arrays pass through unchanged.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus;

public class FetchStatusDataDto
{
	private IntegrationStatusDataDto[] integrations;

	public FetchStatusDataDto(IntegrationStatusDataDto[] integrations)
	{
		this.integrations = integrations;
	}

	/**
	 * @return the integrations
	 */
	public IntegrationStatusDataDto[] getIntegrations()
	{
		return integrations;
	}

	/**
	 * @param integrations
	 *          the integrations to set
	 */
	public void setIntegrations(IntegrationStatusDataDto[] integrations)
	{
		this.integrations = integrations;
	}
}
