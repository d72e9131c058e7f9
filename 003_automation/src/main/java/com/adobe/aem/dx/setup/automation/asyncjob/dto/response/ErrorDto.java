package com.adobe.aem.dx.setup.automation.asyncjob.dto.response;

/**
 * Error part of a runtime service response.
 */
public class ErrorDto
{
	private String code;
	private String message;

	/**
	 * Stores both values as given, unchecked, so either may be null.
	 */
	public ErrorDto(String code, String message)
	{
		this.code = code;
		this.message = message;
	}
}
