package com.evtaria.rest;

/**
 * The retrying client whose requests run in the background.
 */
public final class AsyncRestClient extends RetryingRestClient {

  public AsyncRestClient() {
    super("");
  }
}
