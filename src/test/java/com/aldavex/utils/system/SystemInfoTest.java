/*
 * Tests SystemInfo's private static methods by reflection on a Robolectric activity. They cover a
 * scan for launcher activities whose package starts with a prefix, a launchability check and the
 * installer name. They also cover a property read through a class named at call time and the
 * reading of a file's contents. Each test clears SystemInfo's cached context first, so the methods
 * see the current activity.
 */
package com.aldavex.utils.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * SystemInfo's methods are private: Unity calls them by name through JNI, and so do these tests,
 * through reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest
{
    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder _Folder = new TemporaryFolder();

    private Activity _Activity;

    @Before
    public void SetUp() throws Exception {
        _Activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = _Activity;
        // GetAppContext caches the first test's context: each test starts without it.
        Field appContext = SystemInfo.class.getDeclaredField("_AppContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
    }

    /**
     * Looks the method up with one String parameter per argument, so it reaches only methods whose
     * parameters are all String; Call("GetIPN") finds the no-argument one. The null target works
     * because the methods are static.
     */
    private static Object Call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = SystemInfo.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, (Object[]) args);
    }

    /**
     * An activity with a MAIN/LAUNCHER filter is what makes a package count in the scan and in
     * CheckLIForPack.
     */
    private void InstallLauncher(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(_Activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_Activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void PackageScanListsLauncherActivitiesUnderThePrefix() throws Exception {
        // No match gives "". One match gives one JSON object whose value is the package name, and
        // org.other is left out by the prefix. Two matches give tab-separated entries whose order
        // is not asserted.
        assertEquals("", Call("checkBPackageName", "com.patch"));
        InstallLauncher("com.patch.one");
        InstallLauncher("org.other");
        assertEquals("{\"test\":\"[0]\",\"status\":\"[3]\",\"value\":\"com.patch.one\"}", Call("checkBPackageName", "com.patch"));
        InstallLauncher("com.patch.two");
        String[] entries = ((String) Call("checkBPackageName", "com.patch")).split("\t");
        assertEquals(2, entries.length);
        assertTrue(entries[1].contains("com.patch."));
    }

    @Test
    public void LaunchableOnlyWithALauncherActivity() throws Exception {
        InstallLauncher("com.game");
        // The method returns a boolean, boxed by invoke.
        assertEquals(true, Call("CheckLIForPack", "com.game"));
        assertEquals(false, Call("CheckLIForPack", "com.missing"));
    }

    @Test
    public void InstallerNameIsPassedThrough() throws Exception {
        // Null until an installer is recorded for the package.
        assertNull(Call("GetIPN"));
        _Activity.getPackageManager().setInstallerPackageName(_Activity.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", Call("GetIPN"));
    }

    @Test
    public void PropertyIsReadThroughTheNamedClass() throws Exception {
        // The override is what android.os.SystemProperties returns; a class name that does not
        // exist gives null.
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        assertEquals("1", Call("getProp", "android.os.SystemProperties", "ro.kernel.qemu"));
        assertNull(Call("getProp", "android.os.NoSuchClass", "ro.kernel.qemu"));
    }

    @Test
    public void FileHeadIsReadOrNullWhenMissing() throws Exception {
        File file = _Folder.newFile("cpuinfo");
        Files.writeString(file.toPath(), "Hardware : ranchu");
        // The short file is returned whole; a path that does not exist gives null.
        assertEquals("Hardware : ranchu", Call("getDrDt", file.getPath()));
        assertNull(Call("getDrDt", new File(_Folder.getRoot(), "missing").getPath()));
    }
}
