/*
 * Background loop that asks MaximaClientService for a location every five seconds, but only while
 * the screen on top of ScreenStack needs one. Menu and phone-activation screens always trigger a
 * request. The active-order screen triggers one only while its order is in an early status.
 * Setting stopRequested ends the loop after the current sleep.
 */
package ru.calbeto.maximaclient.service;

import app.order.ui.OrderStatus;
import app.nav.stack.ScreenStack;
import app.activeorder.ActiveOrderScreen;
import app.activeorder.BaseScreen;
import app.activeorder.MenuScreen;
import app.activeorder.PhoneActivationPage;
import app.util.ErrorReporter;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.org11400.disp2.R;

final class LocationRequestThread extends Thread {
	/**
	 * The field is volatile so that a write from another thread is seen by the loop's next check.
	 */
	public volatile boolean stopRequested = false;
	@Override
	public void run() {
		try {
			// Every 5 seconds request a location while the top screen needs it
			while (!stopRequested) {
				BaseScreen top = ScreenStack.getInstance().getTop();
				if (top instanceof MenuScreen || top instanceof PhoneActivationPage) {
					MaximaClientService.requestLocation();
				}
				else if (top instanceof ActiveOrderScreen) {
					// The order is read from the screen that findScreen returns, not from top
					// itself.
					ActiveOrderScreen activeOrderScreen = (ActiveOrderScreen) ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
					if (activeOrderScreen != null) {
						OrderStatus state = activeOrderScreen.getOrder().getStatus();
						// Any other status, such as one reached later in the trip, skips the
						// request for this cycle.
						if (state == OrderStatus.Unknown || state == OrderStatus.Leave ||
								state == OrderStatus.Created || state == OrderStatus.Wait)
						{
							MaximaClientService.requestLocation();
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// Interruption is only reported, and the loop keeps going, so only
					// stopRequested ends it.
					ErrorReporter.i(AppApplication.getContext().getString(R.string.error_on_location_requesting_timeout), e);
				}
			}
		} catch (Exception e) {
			// Any other exception leaves the while loop, so the thread ends and no further
			// locations are requested.
			ErrorReporter.i(AppApplication.getContext().getString(R.string.error_on_location_requesting), e);
		}
	}
}
