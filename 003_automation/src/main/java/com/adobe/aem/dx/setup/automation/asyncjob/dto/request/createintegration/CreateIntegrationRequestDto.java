/*
 * Bundles what a create-integration request carries: cloud environment details, program details, a
 * technical account id, the names of required integrations and integration parameters. Both
 * details objects can be built from the same environment-variable map before being passed in here.
 * The class only stores references: the constructor and setters keep whatever they receive, nulls
 * included, and the getters hand back those same objects.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration;

import java.util.List;

public class CreateIntegrationRequestDto
{
	private CloudEnvironmentDetailsDto cloudEnvironmentDetails;
	private CloudManagerProgramDetailsDto cmProgramDetails;
	private String technicalAccountId;
	private List<String> requiredIntegrations;
	private IntegrationParamsDto integrationParams;

	/**
	 * Arguments arrive in a different order from the fields (details, program, params, account id,
	 * integrations), and none is checked, so any of them may be null.
	 */
	public CreateIntegrationRequestDto(CloudEnvironmentDetailsDto cloudEnvDetails,
			CloudManagerProgramDetailsDto cmProgramDetails, IntegrationParamsDto integrationParams,
			String technicalAccountId, List<String> requiredIntegrations)
	{
		this.cloudEnvironmentDetails = cloudEnvDetails;
		this.cmProgramDetails = cmProgramDetails;
		// The list is assigned, not copied, so later changes the caller makes to it show up in
		// this request, and changes made through getRequiredIntegrations reach the caller's list.
		this.requiredIntegrations = requiredIntegrations;
		this.technicalAccountId = technicalAccountId;
		this.integrationParams = integrationParams;
	}

	/**
	 * @return the cloudEnvironmentDetails
	 */
	public CloudEnvironmentDetailsDto getCloudEnvironmentDetails()
	{
		return cloudEnvironmentDetails;
	}

	/**
	 * @param cloudEnvironmentDetails
	 *          the cloudEnvironmentDetails to set
	 */
	public void setCloudEnvironmentDetails(CloudEnvironmentDetailsDto cloudEnvironmentDetails)
	{
		this.cloudEnvironmentDetails = cloudEnvironmentDetails;
	}

	/**
	 * @return the cmProgramDetails
	 */
	public CloudManagerProgramDetailsDto getCmProgramDetails()
	{
		return cmProgramDetails;
	}

	/**
	 * @param cmProgramDetails
	 *          the cmProgramDetails to set
	 */
	public void setCmProgramDetails(CloudManagerProgramDetailsDto cmProgramDetails)
	{
		this.cmProgramDetails = cmProgramDetails;
	}

	/**
	 * @return the technicalAccountId
	 */
	public String getTechnicalAccountId()
	{
		return technicalAccountId;
	}

	/**
	 * @param technicalAccountId
	 *          the technicalAccountId to set
	 */
	public void setTechnicalAccountId(String technicalAccountId)
	{
		this.technicalAccountId = technicalAccountId;
	}

	/**
	 * @return the requiredIntegrations
	 */
	public List<String> getRequiredIntegrations()
	{
		return requiredIntegrations;
	}

	/**
	 * @param requiredIntegrations
	 *          the requiredIntegrations to set
	 */
	public void setRequiredIntegrations(List<String> requiredIntegrations)
	{
		// Replaces the whole list reference; passing null clears it rather than emptying it.
		this.requiredIntegrations = requiredIntegrations;
	}

	/**
	 * @return the integrationParams
	 */
	public IntegrationParamsDto getIntegrationParams()
	{
		return integrationParams;
	}

	/**
	 * @param integrationParams
	 *          the integrationParams to set
	 */
	public void setIntegrationParams(IntegrationParamsDto integrationParams)
	{
		this.integrationParams = integrationParams;
	}
}
