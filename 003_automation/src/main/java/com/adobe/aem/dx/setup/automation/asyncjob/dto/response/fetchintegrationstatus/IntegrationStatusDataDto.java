package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus;

import com.adobe.aem.dx.setup.automation.asyncjob.enums.IntegrationStatusEnum;

/**
 * Status of one integration, with an overall status and the per-solution statuses under it.
 */
public class IntegrationStatusDataDto
{
	private String integrationId;
	private String startTime;
	private IntegrationStatusEnum status;
	/**
	 * Per-solution entries; each one carries its own status, apart from the overall status field.
	 */
	private DxSolutionIntegrationStatusDto[] solutions;

	public IntegrationStatusDataDto(String integrationId, String startTime, IntegrationStatusEnum status,
			DxSolutionIntegrationStatusDto[] solutions)
	{
		this.integrationId = integrationId;
		this.startTime = startTime;
		this.status = status;
		this.solutions = solutions;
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

	/**
	 * @return the startTime
	 */
	public String getStartTime()
	{
		return startTime;
	}

	/**
	 * @param startTime
	 *          the startTime to set
	 */
	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * @return the status
	 */
	public IntegrationStatusEnum getStatus()
	{
		return status;
	}

	/**
	 * @param status
	 *          the status to set
	 */
	public void setStatus(IntegrationStatusEnum status)
	{
		this.status = status;
	}

	/**
	 * @return the solutions
	 */
	public DxSolutionIntegrationStatusDto[] getSolutions()
	{
		return solutions;
	}

	/**
	 * @param solutions
	 *          the solutions to set
	 */
	public void setSolutions(DxSolutionIntegrationStatusDto[] solutions)
	{
		this.solutions = solutions;
	}
}
