package com.adobe.aem.dx.setup.automation.asyncjob.dto.request.createintegration;

import java.util.Map;

/**
 * Data holder for the cloud environment this service runs in; every field may be null.
 */
public class CloudEnvironmentDetailsDto
{
	private String envId;
	private String domainUrl;
	private String namespace;
	private String cluster;
	private String service;

	public CloudEnvironmentDetailsDto()
	{
	}

	public CloudEnvironmentDetailsDto(String envId, String domainUrl, String namespace, String cluster, String service)
	{
		this.envId = envId;
		this.domainUrl = domainUrl;
		this.namespace = namespace;
		this.cluster = cluster;
		this.service = service;
	}

	/**
	 * Fills fields from an environment-variable map; a null map leaves every field null.
	 */
	public CloudEnvironmentDetailsDto(Map<String, String> envVars)
	{
		if (envVars == null)
			return;

		this.envId = envVars.get("AEM_ENV_ID");
		this.cluster = envVars.get("ETHOS_ENV_CLUSTER_NAME");
		this.namespace = envVars.get("MY_POD_NAMESPACE");
		this.service = envVars.get("AEM_SERVICE");

		// The tier match ignores case; any tier other than author or publish, or a missing tier,
		// leaves domainUrl null.
		if ("author".equalsIgnoreCase(envVars.get("AEM_TIER")))
			this.domainUrl = envVars.get("AEM_DOMAIN_AUTHOR");

		else if ("publish".equalsIgnoreCase(envVars.get("AEM_TIER")))
			this.domainUrl = envVars.get("AEM_DOMAIN_PUBLISH");
	}

	/**
	 * @return the envId
	 */
	public String getEnvId()
	{
		return envId;
	}

	/**
	 * @param envId
	 *          the envId to set
	 */
	public void setEnvId(String envId)
	{
		this.envId = envId;
	}

	/**
	 * @return the domainUrl
	 */
	public String getDomainUrl()
	{
		return domainUrl;
	}

	/**
	 * @param domainUrl
	 *          the domainUrl to set
	 */
	public void setDomainUrl(String domainUrl)
	{
		this.domainUrl = domainUrl;
	}

	/**
	 * @return the namespace
	 */
	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * @param namespace
	 *          the namespace to set
	 */
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	/**
	 * @return the cluster
	 */
	public String getCluster()
	{
		return cluster;
	}

	/**
	 * @param cluster
	 *          the cluster to set
	 */
	public void setCluster(String cluster)
	{
		this.cluster = cluster;
	}

	/**
	 * @return the service
	 */
	public String getService()
	{
		return service;
	}

	/**
	 * @param service
	 *          the service to set
	 */
	public void setService(String service)
	{
		this.service = service;
	}
}
