package com.evtaria.rest;

/**
 * The HTTP methods of a REST request.
 */
public enum HttpMethod {
  GET,
  POST,
  PUT
}
