package com.evtaria.api;

/**
 * When an error occurs in the PGAgent tasks.
 * This exception is thrown indicating the error type
 * through the error code.
 * Use getErrorCode() to retrieve the error code.
 */
public class PGException extends RuntimeException {

  private String message = "";

  private int errorCode = 0;

  /**
   * Callback from the web-service to indicate an error in the service operation.
   *
   * @param message The error message returned from web-service
   * @param errorCode The error code returned from web-service
   */
  public PGException(final String message, final int errorCode) {
    this.message = message;
    this.errorCode = errorCode;
  }

  /**
   * Constructor that creates an Exception indicating an error
   * through its error message.
   *
   * @param message The error message returned from web-service
   */
  public PGException(final String message) {
    this.message = message;
    this.errorCode = 0;
  }

  /**
   * Return the error code indicating reason of the error.
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the error message for the exception.
   *
   * The message is specified along with its associated
   * error code. Defaults to error type from web-service
   */
  @Override
  public String getMessage() {
    switch (errorCode) {
      case 1400:
        message = "Invalid Data";
        break;
      case 1403:
        message = "Invalid username or password";
        break;
      case 1404:
        message = "Invalid API Token (1404)";
        break;
      case 1415:
        message = "Username not found.";
        break;
      case 1413:
        message = "Invalid Old Password";
        break;
      case 1416:
        message = "You have not verified your Email address. "
          + "Please check your Inbox or Spam folder and follow instructions";
        break;
      case 1405:
        message = "Invalid API token (1405)";
        break;
      case 1402:
        message = "Invalid Access Token";
        break;
      case 1406:
        message = "Token Already validated";
        break;
      case 1407:
        message = "Client Disabled";
        break;
      case 1420:
        message = "Invalid email";
        break;
      case 1440:
        message = "Invalid inference";
        break;
      case 1430:
        message = "Invalid event type";
        break;
      case 1435:
        message = "Invalid event data";
        break;
      case 1310:
        message = "Invalid User and Application Mapping";
        break;
      case 1311:
        message = "User already exists";
        break;
      case 1312:
        message = "Unable to send Email Confirmation.";
        break;
      default:
        break;
    }
    return message;
  }
}
