/*
 * Drives the app's plugin modules the way the uni-app host would, printing what each JS callback
 * receives instead of asserting. run takes the daemon start the app queued and runs it, builds a
 * Page, and creates one module per entry of the asset dcloud_uniplugins.json. It then calls the
 * modules by module and method name through reflection. A shadowed input device, USB printer,
 * media player and a TestScheduler clock let each step run in the test thread without hardware or
 * real waiting.
 */
package com.zalbefen.rider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.InputDevice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obtevel.hellodaemon.TraceServiceImpl;
import com.quadeto.tools.Common;
import com.quadeto.tools.DaemonSession;
import com.quadeto.tools.ELFSession;
import com.quadeto.tools.PrintTest;
import com.quadeto.tools.Sidebar;
import com.quadeto.tools.UsbPrinter;
import com.taobao.weex.annotation.JSMethod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Starts the app as uni-app would and calls each registered module's JS methods once; not a test.
 * Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.Manager.class, UsbPrinter.Connection.class})
public class HostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    // Module instances keyed by plugin name from the asset file; call looks them up here, so run
    // must fill this first.
    private final Map<String, Object> modules = new HashMap<>();

    /** A JS callback that prints what it gets. */
    private static class Js extends Page.Callback {
        /**
         * The module.method label printed with every result.
         */
        private final String name;

        Js(String name) {
            this.name = name;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("JS " + name + " <- " + data);
            // Calling super still queues the data, so next() on this callback can return it.
            super.invokeAndKeepAlive(data);
        }
    }

    // Invokes every public method with this name that carries JSMethod or UniJSMethod, bare if it
    // takes no parameters, otherwise with the parsed options and the new callback. An unknown
    // module name fails with a NullPointerException; a name matching no annotated method calls
    // nothing and returns a callback that never receives data.
    private Js call(String module, String method, String options) throws Exception {
        Js callback = new Js(module + "." + method);
        for (Method m : modules.get(module).getClass().getMethods()) {
            if (m.getName().equals(method) && (m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))) {
                if (m.getParameterCount() == 0) m.invoke(modules.get(module));
                else m.invoke(modules.get(module), JSONObject.parseObject(options), callback);
            }
        }
        return callback;
    }

    // Joins signed byte values with commas, for example {27, 64, -1} gives "27,64,-1", the text
    // form the print calls pass in their bytes field.
    private static String decimals(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(text.length() == 0 ? "" : ",").append(b);
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TestScheduler clock = new TestScheduler();
        // From here every computation-scheduler request yields this TestScheduler, so Rx timers
        // fire only when clock.advanceTimeBy moves it; it is set before any module is created.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Robolectric only records started services, so the daemon intent the app queued is taken
        // here and the service is created and started by hand.
        Intent daemon = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TraceServiceImpl.class, daemon).create().startCommand(0, 1);
        Page page = new Page();

        // Reads the first nativePlugins entry's plugins array; each item's name becomes the module
        // key and its class the type Page.module creates.
        JSONArray plugins = JSONObject.parseObject(new String(app.getAssets().open("dcloud_uniplugins.json").readAllBytes()))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            modules.put(plugin.getString("name"), page.module(Class.forName(plugin.getString("class"))));
        }

        InputDevice gun = ShadowInputDevice.makeInputDeviceNamed("Scan Gun");
        // Registered with the shadow InputManager so device queries see it; page.type later tags
        // every key event with this same device.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(gun);
        call("Scanner", "devices", "{}");
        call("Scanner", "start", "{}");
        page.type(gun, "6901234567892");
        call("Scanner", "stop", "{}");

        call("Timer", "add", "{\"seconds\":3}");
        // advanceTimeBy runs at once every task due on the test clock within these 6 seconds.
        clock.advanceTimeBy(6, TimeUnit.SECONDS);
        call("Timer", "remove", "{\"id\":1}");

        UsbDevice printer = UsbPrinter.device("/dev/bus/usb/001/002", 7, UsbPrinter.SERIAL);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, false);
        call("USBPrint", "init", "{}");
        UsbPrinter.reply(app, printer, true);
        // Idling the main looper runs what was posted there, so it has taken effect before print
        // is called.
        shadowOf(Looper.getMainLooper()).idle();
        // next() waits up to 5 seconds for the callback in case printing answers from a worker
        // thread; this call picks the printer by id 0, the next one by serial number.
        call("USBPrint", "print", "{\"id\":0,\"bytes\":\"" + decimals(PrintTest.piao()) + "\"}").next();
        call("USBPrint", "print", "{\"serialNumber\":\"" + UsbPrinter.SERIAL + "\",\"bytes\":\"" + decimals(PrintTest.tag()) + "\"}").next();
        System.out.println("printer received: " + decimals(UsbPrinter.Connection.received.toByteArray()));

        // The activity result goes straight to the module, as the host would pass it on, with
        // Sidebar's own request code.
        call("Sidebar", "take", "{}");
        ((Sidebar) modules.get("Sidebar")).onActivityResult(Sidebar.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("respond", "ok"));

        // MediaInfo gives the raw sound a 500 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.elf_yida_rider),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ELFSession.set(app, new ELFSession.ELFSessionEntity("yida-rider", true));
        DaemonSession.set(app, new DaemonSession.DaemonSessionEntity(true));
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        // getSourceResId shows which raw resource Common's player was given;
        // getNextStartedActivity pops the earliest recorded activity start.
        System.out.println("daemon plays: " + app.getResources().getResourceEntryName(shadowOf(Common.mMediaPlayer).getSourceResId()));
        System.out.println("daemon started: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TraceServiceImpl.stopService();
    }
}
