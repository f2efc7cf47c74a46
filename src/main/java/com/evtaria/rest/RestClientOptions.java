package com.evtaria.rest;

/**
 * Options of a REST client.
 */
public interface RestClientOptions {
}
