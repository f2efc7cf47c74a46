package com.evtaria.rest;

/**
 * Receives the outcome of an asynchronous request on the main thread.
 */
public abstract class ResponseListener {

  /** The server answered; error statuses included. */
  public abstract void onResponse(HttpResponse response);

  /** The request got no answer. */
  public void onFailure(final Exception ex) {
  }
}
