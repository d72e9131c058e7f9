package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus;

import com.adobe.aem.dx.setup.automation.asyncjob.enums.IntegrationStatusEnum;

/**
 * Status of one solution within an integration, with its timestamps kept as strings and its
 * finished tasks.
 */
public class DxSolutionIntegrationStatusDto
{
	private String solution;
	private String identifier;
	private IntegrationStatusEnum status;
	private String startTime;
	private String endTime;
	private String lastModified;
	private TasksCompletedDto[] tasksCompleted;
	/**
	 * Declared as Object, but the constructor and setMetadata accept only a String, so through
	 * this class it always holds a String or null.
	 */
	private Object metadata;

	/**
	 * The metadata argument is a String here even though the field and getter use Object.
	 */
	public DxSolutionIntegrationStatusDto(String solution, String identifier, IntegrationStatusEnum status,
			String startTime, String endTime, String lastModified, TasksCompletedDto[] tasksCompleted, String metadata)
	{
		this.solution = solution;
		this.identifier = identifier;
		this.status = status;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastModified = lastModified;
		// The array is stored as given, not copied, so the caller and this object share it.
		this.tasksCompleted = tasksCompleted;
		this.metadata = metadata;
	}

	/**
	 * @return the solution
	 */
	public String getSolution()
	{
		return solution;
	}

	/**
	 * @param solution
	 *          the solution to set
	 */
	public void setSolution(String solution)
	{
		this.solution = solution;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	/**
	 * @param identifier
	 *          the identifier to set
	 */
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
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
	 * @return the endTime
	 */
	public String getEndTime()
	{
		return endTime;
	}

	/**
	 * @param endTime
	 *          the endTime to set
	 */
	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	/**
	 * @return the lastModified
	 */
	public String getLastModified()
	{
		return lastModified;
	}

	/**
	 * @param lastModified
	 *          the lastModified to set
	 */
	public void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * @return the tasksCompleted
	 */
	public TasksCompletedDto[] getTasksCompleted()
	{
		return tasksCompleted;
	}

	/**
	 * @param tasksCompleted
	 *          the tasksCompleted to set
	 */
	public void setTasksCompleted(TasksCompletedDto[] tasksCompleted)
	{
		this.tasksCompleted = tasksCompleted;
	}

	/**
	 * @return the metadata
	 */
	public Object getMetadata()
	{
		return metadata;
	}

	/**
	 * @param metadata
	 *          the metadata to set
	 */
	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}
}
