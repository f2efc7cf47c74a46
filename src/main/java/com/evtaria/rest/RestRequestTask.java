package com.evtaria.rest;

import android.os.AsyncTask;

/**
 * Runs a request in the background and hands its outcome to the listener on the main thread.
 */
final class RestRequestTask extends AsyncTask<RestRequest, Void, Object> {

  private final RetryingRestClient client;

  private final ResponseListener listener;

  RestRequestTask(final RetryingRestClient client, final ResponseListener listener) {
    this.client = client;
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(final RestRequest... requests) {
    try {
      return client.execute(requests[0]);
    } catch (RestException e) {
      return e.getResponse() != null ? e.getResponse() : e;
    }
  }

  @Override
  protected void onPostExecute(final Object result) {
    if (result instanceof HttpResponse) {
      listener.onResponse((HttpResponse) result);
    } else {
      listener.onFailure((Exception) result);
    }
  }
}
