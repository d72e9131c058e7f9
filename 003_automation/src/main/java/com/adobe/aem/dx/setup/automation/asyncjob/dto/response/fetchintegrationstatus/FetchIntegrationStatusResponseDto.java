package com.adobe.aem.dx.setup.automation.asyncjob.dto.response.fetchintegrationstatus;

import com.adobe.aem.dx.setup.automation.asyncjob.dto.response.ErrorDto;

/**
 * Response envelope for a status fetch: a status code, an error and a data payload.
 */
public class FetchIntegrationStatusResponseDto
{
	/**
	 * Integer rather than int, so the status code can be null.
	 */
	private Integer statusCode;
	private ErrorDto error;
	private FetchStatusDataDto data;

	public FetchIntegrationStatusResponseDto(Integer statusCode, ErrorDto error, FetchStatusDataDto data)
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
	 * @param statusCode
	 *          the statusCode to set
	 */
	public void setStatusCode(Integer statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * @return the error
	 */
	public ErrorDto getError()
	{
		return error;
	}

	/**
	 * @param error
	 *          the error to set
	 */
	public void setError(ErrorDto error)
	{
		this.error = error;
	}

	/**
	 * @return the data
	 */
	public FetchStatusDataDto getData()
	{
		return data;
	}

	/**
	 * @param data
	 *          the data to set
	 */
	public void setData(FetchStatusDataDto data)
	{
		this.data = data;
	}
}
