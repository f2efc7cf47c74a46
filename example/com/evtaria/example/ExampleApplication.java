package com.evtaria.example;

import android.app.Application;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGSensorState;
import com.evtaria.api.PGSettings;

/**
 * An app's part: choose the sensors, then start the agent for the app's user.
 */
public class ExampleApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    PGSettings settings = PGSettings.getInstance();
    settings.sensors = 1 | 2 | 8;
    settings.appSensorState = PGSensorState.SENSOR_STATE_ENABLED;
    PGAgent.start(this, "example-client:example-secret", "example-user", "example-password");
  }
}
