// Plain stand-in for the AirBop push-notification library's Application: push services are not rebuilt here,
// so it is only the Application that AndromoApplication extends.
package com.veltetro.masterankolibri;

import android.app.Application;

/**
 * Adds nothing to Application, so subclasses get only the framework behaviour.
 */
public class AirBopApplication extends Application {
}
