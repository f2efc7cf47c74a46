package com.evtaria.api;

/**
 * The Enumeration indicating the sensor state.
 *
 */
public enum PGSensorState {
  /**Sensor state enabled.*/
  SENSOR_STATE_ENABLED, 
  /**Sensor state disabled.*/
  SENSOR_STATE_DISABLED,
  /**Sensor state not available.*/
  SENSOR_STATE_NOT_AVAILABLE
}
