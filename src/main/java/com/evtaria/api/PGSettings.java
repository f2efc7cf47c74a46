package com.evtaria.api;

/**
 * The class to describe settings used by the agent.
 *
 */
public final class PGSettings {
  private static PGSettings instance;
  // Checks which sensors are set.
  public int sensors = 0;
  // The state of the application sensor. Enabled, Disabled or Not available.
  public PGSensorState appSensorState = PGSensorState.SENSOR_STATE_DISABLED;

  private PGSettings() { }

  String label;

  /**
   * Gets current settings instance.
   * It creates only one PGSettings instance across the application content.
   *
   * @return The instance of PGSettings.
   */
  public static PGSettings getInstance() {
    if (instance == null)
      instance = new PGSettings();

    return instance;
  }

  final boolean isAppSensorEnabled() {
    return appSensorState == PGSensorState.SENSOR_STATE_ENABLED;
  }

  @Override
  public final String toString() {
    return "sensors flag: "
        + (sensors==-1 ? "No Sensor" : (isRunningAppSensorSet() ? "RUNNING_APPS, " : "")
        + (isInstalledAppSensorSet() ? "INSTALLED_APPS, " : "")
        + (isFacebookSensorSet() ? "FACEBOOK, " : " ") + (isLocationSensorSet() ? "LOCATION" : " ")) + ", appSensorState: "
        + (appSensorState != null ? appSensorState.name() : "null");
  }

  /** Checks if the running app sensor flag (2) is set.
   *
   * @return true if the running app sensor flag is set.
   */
  public final boolean isRunningAppSensorSet() {
    return (sensors & 2) > 0;
  }

  /**Checks if the installed app sensor flag (8) is set.
   *
   * @return true if the installed app sensor flag is set.
   */
  public final boolean isInstalledAppSensorSet() {
    return (sensors & 8) > 0;
  }

  /**Checks if the Facebook sensor flag (4) is set.
   *
   * @return true if the Facebook sensor flag is set.
   */
  public final boolean isFacebookSensorSet() {
    return (sensors & 4) > 0;
  }

  /**Checks if the location sensor flag (1) is set.
   *
   * @return true if the location sensor flag is set.
   */
  public final boolean isLocationSensorSet() {
    return (sensors & 1) > 0;
  }

  @Override
  public final int hashCode() {
    return super.hashCode() + sensors;
  }
}
