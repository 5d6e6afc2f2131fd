package com.torvotro.medicineAssistant.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.torvotro.medicineAssistant.JobTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.TimerTask;

public class MedicineServiceTest extends JobTestSupport {

	/** The service posts the user's info to the server named in the settings, which activates the user; stopping it ends its timer. */
	@Test
	public void postsToTheConfiguredServer() throws Exception {
		login("13800000002");
		assertEquals(0, store.user(1002).getIntValue("state"));
		// Only created, never started, so the post begins from onCreate.
		ServiceController<MedicineService> service = Robolectric.buildService(MedicineService.class).create();
		try {
			waitFor(() -> store.user(1002).getIntValue("state") == 1);
		} finally {
			// Destroyed even when the wait fails, so the timer does not outlive the test.
			service.destroy();
		}
		// A cancelled java.util.Timer throws IllegalStateException on schedule. This shows destroy
		// cancelled it.
		assertThrows("the timer is cancelled", IllegalStateException.class, () -> service.get().timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}
}
