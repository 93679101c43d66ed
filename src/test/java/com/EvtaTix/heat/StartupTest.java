/*
 * Checks the app's start: the splash screen with and without location, the popup shown when
 * location is missing, and FileManager on a missing file. The popup is exercised through its
 * refuse, agree, licence and privacy links. noLocation drives the splash screen up to the moment
 * its popup is due. popup reads a view from the latest popup and asserts that it still shows.
 * agreement follows the started intent into an agreement screen, checks its texts and closes it.
 * Saved devices and the thermostat file are set before the splash screen starts.
 */
package com.EvtaTix.heat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.EvtaTix.heat.DVconstant.DVConstants;
import com.EvtaTix.heat.agreement.PrivacyPolicy;
import com.EvtaTix.heat.agreement.UserLicenseAgreement;
import com.EvtaTix.heat.data.FileManager;
import com.EvtaTix.heat.openSdkPackaging.openSdkPackaging;
import com.EvtaTix.heat.view.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** J1-J3: the splash screen, its location popup and the two agreement screens; FileManager's missing file. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/** LoadingActivity without location: version and fading logo at once, the popup after 1 s. */
	private static LoadingActivity noLocation() {
		DragListView.FLAG = false;
		// Stepped only up to resume, before visible(), so the checks below run while the popup
		// delayed by one second is still pending.
		ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).create().start()
				.postCreate(null).resume();
		assertEquals("Version:1.0", ((TextView) c.get().findViewById(R.id.versionNmae)).getText().toString());
		assertTrue(c.get().findViewById(R.id.imageView1).getAnimation() instanceof AlphaAnimation);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// Advances the looper clock by exactly one second, which lets the delayed popup show.
		// visible() then makes the window visible for the taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return c.visible().get();
	}

	private static View popup(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	/** Follows the intent into the agreement screen, checks its texts, and closes it. */
	private static void agreement(Activity loading, Class<? extends Activity> cls, int title, int text) {
		Intent next = shadowOf(loading).getNextStartedActivity();
		// The intent names its target only by component, so class names are compared.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(cls, next).setup().get();
		assertEquals(screen.getString(title), ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(screen.getString(text), ((TextView) screen.findViewById(R.id.txt_agreement)).getText().toString());
		screen.findViewById(R.id.finish).performClick();
		assertTrue(screen.isFinishing());
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Reads each row's view_item_mac text followed by a space, so two rows read "A B ".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.view_item_mac)).getText())
					.append(' ');
		return s.toString();
	}

	@Test
	public void j1StartWithLocation() throws Exception {
		// A REMOTE thermostat is never probed: only the splash screen's hand-off makes the SDK know it
		TestSupport.setState(TestSupport.GENERAL, "REMOTE");
		MainActivity main = TestSupport.start(TestSupport.GENERAL, TestSupport.RF).get();
		// Without that hand-off, the SDK would answer NOT_INIT for a MAC it was never told to add.
		assertEquals("REMOTE", openSdkPackaging.getDeviceState(TestSupport.GENERAL));
		// The list shows the saved devices in saved order, not every thermostat on the network.
		assertEquals(TestSupport.GENERAL + " " + TestSupport.RF + " ",
				rows((ListView) main.findViewById(R.id.device_list_view)));
	}

	@Test
	public void j1PopupWithoutLocation() throws Exception {
		// Saved before the start, so the list opened after the grant has this one device to show.
		ArrayList<DeviceInfo> saved = new ArrayList<DeviceInfo>();
		DeviceInfo d = new DeviceInfo();
		d.mac = d.name = TestSupport.HYBRID;
		saved.add(d);
		FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, saved);
		LoadingActivity loading = noLocation();
		popup(R.id.no_agree).performClick();
		// Refusing only raises a toast: the popup still shows, which popup asserts before the next
		// tap.
		assertEquals(loading.getString(R.string.user_not_authorized3), ShadowToast.getTextOfLatestToast());
		popup(R.id.agree).performClick();
		ShadowActivity.PermissionsRequest req = shadowOf(loading).getLastRequestedPermission();
		assertArrayEquals(LOCATION, req.requestedPermissions);
		// The system's permission dialog
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(loading).getNextStartedActivity().getAction());
		// Denied: a toast
		loading.onRequestPermissionsResult(req.requestCode, LOCATION,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals("User unauthorizes,Unable to get wifi ssid", ShadowToast.getTextOfLatestToast());
		// Granted: init runs and the list opens with the saved device
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		loading.onRequestPermissionsResult(req.requestCode, LOCATION,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Intent next = null;
		// Runs up to 100 rounds of 100 ms for the splash screen to start the next screen.
		for (int i = 0; i < 100 && next == null; i++) {
			TestSupport.idle(1);
			next = shadowOf(loading).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.idle(3);
		assertEquals(TestSupport.HYBRID + " ", rows((ListView) main.findViewById(R.id.device_list_view)));
	}

	@Test
	public void j2LicenceAgreement() {
		LoadingActivity loading = noLocation();
		popup(R.id.agreement).performClick();
		agreement(loading, UserLicenseAgreement.class, R.string.agreement_license_title, R.string.agreement_license_text);
	}

	@Test
	public void j3PrivacyPolicy() {
		LoadingActivity loading = noLocation();
		popup(R.id.privacy).performClick();
		agreement(loading, PrivacyPolicy.class, R.string.agreement_privacy_title, R.string.agreement_privacy_text);
	}

	@Test
	public void fileManagerMissingFile() throws Exception {
		try {
			// A name that was never written must raise IOException rather than return null or an
			// empty list.
			FileManager.readObjectFromFile("never_written");
			fail("no IOException");
		} catch (IOException expected) {
		}
		ArrayList<String> list = new ArrayList<String>();
		list.add("a");
		FileManager.writeObjectToFile("written", list);
		// equals compares contents, so this holds whether the read returns the same list or a
		// copy.
		assertEquals(list, FileManager.readObjectFromFile("written"));
	}
}
