package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus.launch;

/**
 * One Launch environment: its id and the URI of its library.
 */
public class LibraryDetailsDto {
    /**
     * Stores the id and library as given, unchecked, so either may be null.
     */
    public LibraryDetailsDto(String id, String library) {
        this.id = id;
        this.library = library;
    }

    private String id;
    private String library;

    public String getId() {
        return id;
    }

    public String getLibrary() {
        return library;
    }
}
