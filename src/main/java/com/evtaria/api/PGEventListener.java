package com.evtaria.api;

/**
 * The listener interface for receiving PG events. An object that is
 * interested in receiving an PG event implement this interface, and
 * register with the PGAgent.
 * 
 */
public interface PGEventListener {
  /**
   * Fired when an error occurs during the Facebook authentication process.
   *
   * @param error
   *            Indicates the error code and message.
   */
  void onFacebookAuthenticationFailure(final PGException error);

  /**
   * Fired when a Facebook authentication is cancelled.
   */
  void onFacebookAuthenticationCancel();

  /**
   * Fired when Facebook authentication has successfully completed.
   */
  void onFacebookAuthenticationSuccess();

  /**
   * Fired when a Facebook sign out process is successfully completed.
   */
  void onFacebookSignOut();
}
