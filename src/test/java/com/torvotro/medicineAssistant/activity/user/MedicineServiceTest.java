package com.torvotro.medicineAssistant.activity.user;

import static org.junit.Assert.assertEquals;

import com.torvotro.medicineAssistant.JobTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MedicineServiceTest extends JobTestSupport {

	/** The service posts the user's info to the server named in the settings, which activates the user. */
	@Test
	public void postsToTheConfiguredServer() throws Exception {
		login("13800000002");
		assertEquals(0, store.user(1002).getIntValue("state"));
		MedicineService service = Robolectric.buildService(MedicineService.class).create().get();
		try {
			waitFor(() -> store.user(1002).getIntValue("state") == 1);
		} finally {
			service.timer.cancel();
		}
	}
}
