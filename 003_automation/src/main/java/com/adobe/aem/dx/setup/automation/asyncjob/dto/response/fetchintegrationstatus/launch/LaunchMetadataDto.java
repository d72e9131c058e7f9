package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.launch;

/**
 * Launch details returned as solution metadata: the property, the company and the libraries of its
 * environments.
 */
public class LaunchMetadataDto {
    /**
     * Values are stored as given, without checks, so any getter may return null.
     */
    public LaunchMetadataDto(String propertyId, String companyId, EnvironmentsDto environments) {
        this.propertyId = propertyId;
        this.companyId = companyId;
        this.environments = environments;
    }

    private String propertyId;
    private String companyId;
    private EnvironmentsDto environments;

    public String getPropertyId() {
        return propertyId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public EnvironmentsDto getEnvironments() {
        return environments;
    }
}
