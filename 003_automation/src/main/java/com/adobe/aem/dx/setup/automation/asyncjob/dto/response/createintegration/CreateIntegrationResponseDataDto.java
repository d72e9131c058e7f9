/*
 * Wraps the integration id returned for a create-integration request; the only constructor takes
 * that id, so instances cannot be built empty.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.createintegration;

public class CreateIntegrationResponseDataDto
{
	private String integrationId;

	public CreateIntegrationResponseDataDto(String integrationId)
	{
		this.integrationId = integrationId;
	}

	/**
	 * @return the integrationId
	 */
	public String getIntegrationId()
	{
		return integrationId;
	}

	/**
	 * @param integrationId
	 *          the integrationId to set
	 */
	public void setIntegrationId(String integrationId)
	{
		this.integrationId = integrationId;
	}

}
