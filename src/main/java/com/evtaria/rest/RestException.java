package com.evtaria.rest;

/**
 * A REST exception.
 */
public final class RestException extends Exception {

	private HttpResponse response;

	/**
	 * Create an exception from the given exception and HTTP response.
	 * 
	 * @param e
	 *            the exception.
	 * @param response
	 *            the response.
	 */
	public RestException(final Exception e, final HttpResponse response) {
		super(e);

		this.response = response;
	}

	/**
	 * Get the response that caused the exception (may be null).
	 * 
	 * @return the response
	 */
	public HttpResponse getResponse() {
		return response;
	}
}
