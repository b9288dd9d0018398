/*
 * Checks that the device UUID stays the same across repeated calls, matches its string and
 * setup-id forms, and survives a logoff followed by a simulated new process.
 */
package de.belvirel.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import de.belvirel.model.Device;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUuidFactoryTest {

    @Test
    public void idIsStableAndSurvivesLogoffAndANewProcess() {
        Context context = RuntimeEnvironment.getApplication();
        UUID id = DeviceUuidFactory.getDeviceUuid(context);
        assertEquals(id, DeviceUuidFactory.getDeviceUuid(context));
        assertEquals(id.toString(), DeviceUuidFactory.getDeviceUuidStr(context));
        // the setup id shown on screen is the one the device is registered with
        assertEquals(Device.createDeviceObjectToInsert(id).device_setup_id, DeviceUuidFactory.getDsSetupId(context));

        Preferences.getInstance(context).logoff();
        // a new process: nothing is left in memory
        ReflectionHelpers.setStaticField(DeviceUuidFactory.class, "uuid", null);
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        Preferences.getInstance(context);

        assertEquals(id, DeviceUuidFactory.getDeviceUuid(context));
    }
}
