package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus;

/**
 * One task that a solution has finished.
 */
public class TasksCompletedDto
{
	private String task;

	/**
	 * Holds the task name as given; null is not rejected.
	 */
	public TasksCompletedDto(String task)
	{
		this.task = task;
	}

	/**
	 * @return the task
	 */
	public String getTask()
	{
		return task;
	}
}
