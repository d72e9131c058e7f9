package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.createintegration;

import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.ErrorDto;

/**
 * Response envelope for a create call: a status code, an error and the created integration.
 */
public class CreateIntegrationResponseDto
{
	/**
	 * A boxed Integer, so getStatusCode may return null. Unboxing a null value throws
	 * NullPointerException.
	 */
	private Integer statusCode;
	private ErrorDto error;
	private CreateIntegrationResponseDataDto data;

	public CreateIntegrationResponseDto(Integer statusCode, ErrorDto error, CreateIntegrationResponseDataDto data)
	{
		this.statusCode = statusCode;
		this.error = error;
		this.data = data;
	}

	/**
	 * @return the statusCode
	 */
	public Integer getStatusCode()
	{
		return statusCode;
	}

	/**
	 * @return the data
	 */
	public CreateIntegrationResponseDataDto getData()
	{
		return data;
	}
}
