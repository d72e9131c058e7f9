/*
 * Pairs a staging and a production LibraryDetailsDto, set together by the constructor and read or
 * replaced one at a time through getters and setters.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.launch;

public class EnvironmentsDto {
    /**
     * Neither argument is checked, so either side may be null.
     */
    public EnvironmentsDto(LibraryDetailsDto staging, LibraryDetailsDto production) {
        this.staging = staging;
        this.production = production;
    }

    private LibraryDetailsDto staging;
    private LibraryDetailsDto production;

    public LibraryDetailsDto getStaging() {
        return staging;
    }

    public void setStaging(LibraryDetailsDto staging) {
        this.staging = staging;
    }

    public LibraryDetailsDto getProduction() {
        return production;
    }

    public void setProduction(LibraryDetailsDto production) {
        this.production = production;
    }
}
