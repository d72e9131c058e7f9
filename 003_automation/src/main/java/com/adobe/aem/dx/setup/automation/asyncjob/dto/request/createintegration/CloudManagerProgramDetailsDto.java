/*
 * Holds a program id and an environment type, either set directly or read from a string map of
 * environment variables; CreateIntegrationRequestDto carries it as the program details of a
 * request.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration;

import java.util.Map;

public class CloudManagerProgramDetailsDto
{
	private String programId;
	private String environment;

	public CloudManagerProgramDetailsDto()
	{
	}

	public CloudManagerProgramDetailsDto(String programId, String environment)
	{
		this.programId = programId;
		this.environment = environment;
	}

	public CloudManagerProgramDetailsDto(Map<String, String> envVars)
	{
		// A null map leaves both fields null, the same as the no-argument constructor.
		if (envVars == null)
			return;
		this.programId = envVars.get("AEM_PROGRAM_ID");
		// The environment type is upper-cased, so "dev" becomes "DEV"; a missing key stays null
		// instead of throwing on toUpperCase.
		this.environment = envVars.get("AEM_ENV_TYPE") != null
				? envVars.get("AEM_ENV_TYPE").toUpperCase()
				: null;
	}

	/**
	 * @return the programId
	 */
	public String getProgramId()
	{
		return programId;
	}

	/**
	 * @param programId
	 *          the programId to set
	 */
	public void setProgramId(String programId)
	{
		this.programId = programId;
	}

	/**
	 * @return the environment
	 */
	public String getEnvironment()
	{
		return environment;
	}

	/**
	 * @param environment
	 *          the environment to set
	 */
	public void setEnvironment(String environment)
	{
		this.environment = environment;
	}

}
