/*
 * Shows the pickup address for a new order, picked by device location. The locate button asks the
 * background service for a position. A code 29 reply with status 2 starts geocoding through the
 * service proxy. The code 30 reply, or a code 10 reply carrying an HTTP body, then fills
 * addressFrom and the short address line. handleEvent receives all these replies and matches them
 * against the stored request ids. The shared flags regionNotSupported and addressSelected decide
 * whether the hint shows and whether Next is accepted.
 */
package app.order.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import lib.core.client.api.response.ResponseParser;
import app.api.response.GeocoderResponse;
import app.api.response.PlaceSearchResponse;
import app.event.AppEvent;
import app.event.EventBus;
import app.event.GeocodeEvent;
import app.event.ReplyEvent;
import app.event.ProgressEvent;
import app.event.RequestEvent;
import app.net.HttpRequest;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import app.activeorder.MenuScreen;
import app.nav.model.ScreenFlags;
import app.util.ErrorReporter;
import app.util.StringUtils;
import lib.core.util.geo.AddressUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import ru.calbeto.utils.ui.controls.RoundedCornerFrame;

// Заказ: выбор адреса подачи на карте
public class AddressFromMapFragment extends BaseFragment implements ScreenFlags {

	/**
	 * Kept so that a second showLocationSettingsDialog call, or onPause, can dismiss the earlier
	 * dialog. It is set back to null once dismissed.
	 */
	AlertDialog locationDialog; // диалог запроса включения служб геолокации

	/*
	 * <p>флаг того, что полученная геопозиция передана в состояние службы</p>
	 */
	boolean addressSelected = false; 

	/**
	 * This is the address Next hands on. It stays null until a geocoding reply is applied, and
	 * clearAddressTask sets it back to null. While it is null, onNextClick shows the no-address
	 * alert.
	 */
	protected Address addressFrom;
	/**
	 * The position last sent for geocoding. The code 30 handler stamps it onto the returned
	 * Address.
	 */
	private LatLon geoLocation;

	/**
	 * Запрос на геокодирование
	 */
	private long geocodingRequestId = 0;

	/**
	 * Идентификатор запроса адреса
	 */
	long sourceRequestId;
	
	/**
	 * Set only from code 24, and only while location tracking is on. While it is true,
	 * showAddressText leaves the text untouched and onNextClick refuses to go on.
	 */
	boolean regionNotSupported = false; // флаг того, что наш сервер не поддерживает регион текущего местоположения

	TextView shortText;
	View findAddressButton;

	View spinner;
	
	/**
	 * Cached by getOrderPresenter on its first screen-stack lookup. It stays null if no MenuScreen
	 * is found, so every caller checks it.
	 */
	MenuScreen orderPresenter;
	
	View nextButton;
	
	View addressLayout;
	
	/**
	 * updateBonuses shows or hides this frame and writes the session's bonus balance into
	 * bonusesValue.
	 */
	RoundedCornerFrame bonusesInfo;
	TextView bonusesValue;
	
	/**
	 * May be null; each use below checks it before touching it.
	 */
	View hintView;
	View setAnyAddrView;
	
	public static final AddressFromMapFragment newInstance() {
		return new AddressFromMapFragment();
	}

    public boolean isScreenVisible() {
        return true;
    }

    /**
     * These are fixed ScreenFlags answers; none of them depend on fragment state.
     */
    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
	 * Скрывает строку адреса подачи и показывает прогресс
	 */
	Runnable hideAddressTask = new Runnable() {
		@Override
		public void run() {
			// INVISIBLE keeps the row's space, so the layout does not shift while the spinner is
			// visible.
			addressLayout.setVisibility(View.INVISIBLE);
			setAnyAddrView.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);		
			
		}
	};

	/**
	 * Показывает строку адреса подачи и прогресс
	 */
	Runnable showAddressTask = new Runnable() {
		@Override
		public void run() {
			// On a code 29 status 2 reply this is posted twice, once directly and once from
			// geocodeLocation. Running it again only reapplies the same visibilities.
			addressLayout.setVisibility(View.VISIBLE);
			setAnyAddrView.setVisibility(View.GONE);
			showAddressHint();
			spinner.setVisibility(View.VISIBLE);		
		}
	};
	
	private void showAddressHint() {
		// setViewVisibility comes from BaseFragment. The set-any-address control is restored here
		// by showAddressTask, applyAddress, the status-0 geocode reply and code 70.
		setViewVisibility(setAnyAddrView, View.VISIBLE);
	}

	/**
	 * Runs after hideAddressTask when the location request reports status 1. It empties the
	 * address line and drops addressFrom, so Next is refused until a new address arrives.
	 */
	Runnable clearAddressTask = new Runnable() {
		@Override
		public void run() {
			try {
				// The empty text goes through showAddressText, so while regionNotSupported is set
				// it is skipped and the region message stays.
				showAddressText("");
				if (hintView!=null)
					hintView.setVisibility(View.GONE);
				addressFrom = null;
				setProgressVisibility(View.GONE);
			}
			catch (Exception e) {
				// This runs from the handler queue, outside any caller's try block, so errors are
				// reported here instead of thrown.
				ErrorReporter.report(getActivity(), e);
			}
		}
	};	

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}


	/**
	 * Only sends the request. The position is expected back later as the code 29 event in
	 * handleEvent.
	 */
	private void requestAutoLocate() {
		MaximaClientServiceProxy
				.getInstance()
				.submitPacket(
						new AppEvent(15)); // запрашиваем
											// местоположение
	}
	
	/**
	 * The position is stored before the request so the code 30 handler can attach it to the
	 * result. The returned id replaces geocodingRequestId, so replies to earlier requests no
	 * longer match and are dropped.
	 */
	private void geocodeLocation(LatLon location) {
		
		try {
			handler.post(showAddressTask);
			
			geoLocation = location;

			geocodingRequestId = MaximaClientServiceProxy
					.getInstance()
					.requestAddress(geoLocation);
			
		} catch (Exception e) {
			// If requestAddress throws, geocodingRequestId keeps its old value. The exception
			// message is inserted into the localized error template.
			ErrorReporter.reportWithMessage(
					getActivity(),
					String.format(
							getString(R.string.error_message__on_geocoding),
							e.getMessage()),
					e);
		}

	}

    @Override
    protected void handleEvent(AppEvent event) {
        // Dispatches on event code. Whichever case runs, super.handleEvent still receives the
        // event afterwards.
        switch (event.code) {

		// результаты запросов адреса и геокодирования
		case 10:
			// A reply is used only if its requestId matches one of the stored ids and it has not
			// failed; any other reply is ignored here.
			ReplyEvent news = (ReplyEvent) event;

			if (news.requestId == sourceRequestId && !news.failed) {
				// A parsed address reply is sent back to the service as code 31, carrying its
				// server address.
				ResponseParser response = ResponseParser.fromObject(news.data);
				if (!response.isFailed()) {
					String addr = response.getServerAddress();
					MaximaClientServiceProxy
							.getInstance()
							.submitPacket(new AppEvent(
									31,
									addr));
				}
			} else
				if (news.requestId == geocodingRequestId && !news.failed) {

				Address a = null;
				// useServerGeocoder chooses how the HTTP body is parsed: as place-search results
				// or as geocoder locations. Either way only the first record is applied. A failed
				// or empty list leaves the current address unchanged.
				if (AppSettings.useServerGeocoder) {
					PlaceSearchResponse result = new PlaceSearchResponse(((HttpRequest)news.data).getResponse());
					if (!result.isFailed() && result.getPlaces()!=null&&result.getPlaces().size()!=0) {

						List<app.ui.adapter.Address> records = result.getPlaces();
		
						a = Address.fromRecord(records.get(0));
						applyAddress(a);
					}
					
				}
				else
				{
					GeocoderResponse result = new GeocoderResponse(((HttpRequest)news.data).getResponse());
					if (!result.isFailed() && result.getLocations()!=null&&result.getLocations().size()!=0) {

						List<app.ui.adapter.Address> records = result.getLocations();
		
						a = Address.fromRecord(records.get(0));
						applyAddress(a);					
					}
					
				}
				


			}
			break;
		// обновление бонусов
		case 42:
		// Codes 42 and 26 share the bonus panel refresh.
		case 26:
			updateBonuses();
			break;
		case 70:
			// Restores the set-any-address control and posts code 32 on the event bus, as onResume
			// also does.
			showAddressHint();
			EventBus.postEvent(32);
			break;
		// результат геокодирования местоположения
		case 30:
			GeocodeEvent geocodeEvent = (GeocodeEvent) event;

			// Replies to any earlier geocoding request are dropped by comparing with the latest
			// geocodingRequestId.
			if (geocodeEvent.getRequestId() == geocodingRequestId) {

				// A nonzero status carries an Address in event.data. Status 0 only resets the row
				// and hint, leaving addressFrom as it was.
				if (geocodeEvent.getStatus() != 0) {
		
					Address a = (Address) event.data;
					// Overwrites whatever location the reply carried with the exact position that
					// was sent.
					a.setLocation(geoLocation);

					applyAddress(a);

				} else {

					addressSelected = false;

					addressLayout.setVisibility(View.VISIBLE);
					showAddressHint();
					spinner.setVisibility(View.GONE);					
					updateHintVisibility();					
				}
			}
			break;

		// поддержка региона текущего местоположения
		case 24:
			// Ignored unless location tracking is on. event.data is cast to Boolean.
			if (AppSettings.locationTracking) {
				regionNotSupported = (Boolean) event.data;

				// The hint is recomputed here only when the spinner is hidden. During a lookup,
				// the next applyAddress or status-0 reply sets it instead.
				if (hintView!=null&&spinner.getVisibility()==View.GONE)
					updateHintVisibility();
				if (regionNotSupported) {
					// This message then persists, because showAddressText skips updates while the
					// flag is true.
					shortText.setText(getString(R.string.quick_area_not_supported));
					
				}

			}
			break;

		// результат запроса местоположения
		case 29:
			RequestEvent requestEvent = (RequestEvent) event;

			// Status 1 hides and clears the address line. Status 2 carries a LatLon and starts
			// geocoding. Any other status only hides the spinner.
			if (requestEvent.getType() == 1) {
				handler.post(hideAddressTask);
				
				handler.post(clearAddressTask);

			} else {

				spinner.setVisibility(View.GONE);
				
				setProgressVisibility(View.VISIBLE);

				if (requestEvent.getType() == 2) {

					LatLon location = (LatLon) requestEvent.data;
					
					// With tracking on, the position is also stored in the service state and
					// addressSelected is set. That hides the hint until applyAddress or a status-0
					// reply clears the flag again.
					if (AppSettings.locationTracking) {

						// обработка автоматически полученной геопозиции

						ServiceState state = MaximaClientServiceProxy
								.getInstance().getState();

						// If the service has no state yet, the position is not stored and
						// addressSelected stays false.
						if (state != null) {
							state.setLocation(location);
							addressSelected = true;
						}
					}

					handler.post(showAddressTask);

					geocodeLocation(location);
				}
				
				

			}
            break;

		case 27:
			// Acts only when a presenter exists and still restricts the region. It then allows any
			// region and sends ProgressEvent(false), matching the ProgressEvent(true) that
			// showLocationProgress sends under the same condition.
			if (getOrderPresenter()!=null&&!getOrderPresenter().isFullRegionAllowed()) {
				getOrderPresenter().setAllowAnyRegion(true);
				MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));
			}
			break;
		}
        super.handleEvent(event);
    }

    /**
     * Common end point of both geocoding paths. It resets the row and hint, then, for a non-null
     * address, shows its name and makes it the address Next uses. A null address leaves
     * addressFrom unchanged.
     */
    private void applyAddress(Address a) {
        addressSelected = false;

        addressLayout.setVisibility(View.VISIBLE);
        showAddressHint();
        spinner.setVisibility(View.GONE);
        updateHintVisibility();

        if (a != null) {

            setProgressVisibility(View.VISIBLE);

            showAddressText(a.name);

            addressFrom = a;
        }
    }

    private void setProgressVisibility(int visibility) {
	}

	/**
	 * Long addresses keep their end. Text over 36 characters becomes an ellipsis plus the last 36
	 * characters, so a 50-character address shows the ellipsis followed by characters 14 to 49.
	 * Null or empty text is set as it is.
	 */
	private void showAddressText(
			String address) {

		if (shortText!=null&&!regionNotSupported) {

			String shortAddress = !StringUtils.isEmpty(address) && address.length() > 36 ? "…"
					+ address.substring(address.length() - 36): address;

			shortText.setText(shortAddress);

		}

	}

	/**
	 * Показывает диалог запроса включения служб геопозиционирования
	 */
	private void showLocationSettingsDialog() {
		// Dismisses any earlier dialog first, so at most one is open.
		if (locationDialog != null) {
			locationDialog.dismiss();
			locationDialog = null;
		}

		// Only a positive button is set. If the dialog is closed another way, locationDialog stays
		// set until onPause or the next call dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.location_need_turn_on__title);
		builder.setMessage(R.string.location_need_turn_on);
		// кнопка включения
		builder.setPositiveButton(getResources().getString(
				R.string.location_need_turn_on__turn_on),
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							// Cleared before the settings screen starts, so the onPause that
							// follows does not dismiss the dialog a second time.
							locationDialog = null;
							dialogInterface.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						} catch (Exception e) {
							Logger.logError(e);
						}
					}
				});
		
		locationDialog = builder.create();
		locationDialog.show();

	}

	/**
	 * The hint shows only when all three hold: no tracked position is stored, the region is
	 * unsupported, and tracking is on.
	 */
	private void updateHintVisibility() {
		if (hintView!=null) {
			if (!addressSelected&&regionNotSupported&&AppSettings.locationTracking) {
				hintView.setVisibility(View.VISIBLE);
			}
			else
				hintView.setVisibility(View.GONE);
		}
	}
	
	private void onFindAddressClick() {
		try {
			ScreenStack.getInstance().updateScreen(1, 6);
		}
		catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	/**
	 * Controlled by AppSettings.isBonusesEnabled: either the panel shows with the session's
	 * balance, or it is hidden.
	 */
	void updateBonuses() {
		
		if (AppSettings.isBonusesEnabled()) {
			
			if (bonusesInfo!=null)
				bonusesInfo.setVisibility(View.VISIBLE);
			
			if (bonusesValue!=null) {
				bonusesValue.setText(String.valueOf(UserSession.getInstance().getBonusBalance()));

				bonusesInfo.updateCorners();
			}
		}
		else {
			if (bonusesInfo!=null)
				bonusesInfo.setVisibility(View.GONE);

		}

		
	}
	

	MenuScreen getOrderPresenter() {
		if (orderPresenter == null)
			orderPresenter = (MenuScreen) ScreenStack.getInstance().findScreen(
					MenuScreen.class);
		return orderPresenter;
	}
	
	/**
	 * The checks run in order: unsupported region first, then missing address. Only then is
	 * addressFrom passed to the MenuScreen and the stack refreshed.
	 */
	private void onNextClick() {
		try {
			
			if (regionNotSupported) {
				showAlert(getString(R.string.create_order__error__region_not_supported));
				return;
			}

			if (addressFrom == null) {
				showAlert(getString(R.string.create_order__error__no_addr_from));
				return;
			}
			
			MenuScreen os = (MenuScreen)ScreenStack.getInstance().findScreen(MenuScreen.class);
			os.setCurrentAddress(addressFrom);

			ScreenStack.getInstance().refreshScreen();
		
		}
		catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	/**
	 * Starts map editing with the text currently shown, which may be the ellipsis-shortened form
	 * or the region message.
	 */
	private void onSetAnyAddressClick() {
		CreateOrderPresenter op = getOrderPresenter();
		if (op!=null)
			op.startMapEdit(getAddressText());
		
	}
	
	private String getAddressText() {
		// Returns an empty string when the text view is missing.
		return shortText!=null?(String) shortText.getText():"";
		
	}
	
	private void openBonuses() {
		try {
			if (AppSettings.isBonusesEnabled())
				ScreenStack.getInstance().loadReferences();
		}
		catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Keeps the views the event handlers use. Optional buttons get listeners only if present, and
	 * the bonus panel is filled at once so it is correct before any bonus event arrives.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragment = inflater.inflate(R.layout.fragment__create_order__address_from_map_new, container, false);
		setupNavigation(fragment);

		spinner = fragment.findViewById(R.id.spinner);

		addressLayout = fragment.findViewById(R.id.address_layout);
		setAnyAddrView = fragment.findViewById(R.id.set_any_addr_from);
		setClickListener(fragment, R.id.set_any_addr_from, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onSetAnyAddressClick();
			}

		});
		// Makes the set-any-address control visible from the start, before any location reply.
		showAddressHint();
		
		
		nextButton = fragment.findViewById(R.id.btnNext);
		
		if (nextButton!=null)
			nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onNextClick();
				}
				
			});
		
		findAddressButton = fragment.findViewById(R.id.findAddress);
		if (findAddressButton!=null)
			findAddressButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onFindAddressClick();
			}
			
		});

		shortText = (TextView)fragment.findViewById(R.id.short_text);
		

		
		// кнопка определения текущего местоположения
		View btnAutolocate = fragment.findViewById(R.id.autolocate);
		if (btnAutolocate != null) {
			btnAutolocate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestAutoLocate();
				}
			}); 
		}
		
        bonusesInfo = (RoundedCornerFrame)fragment.findViewById(R.id.bonusesInfo);		
        bonusesValue = (TextView)fragment.findViewById(R.id.bonusesValue);		
        if (bonusesInfo!=null) {
        	bonusesInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					openBonuses();
				}
			});
        	updateBonuses();
        }
		return fragment;
	}


	/**
	 * Each resume checks location services again. If they are off, the settings dialog opens; if
	 * on, location progress may show. Code 32 is posted in both cases.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (!AddressUtils.isLocationEnabled(getActivity())) {
				showLocationSettingsDialog();
			} else {
				showLocationProgress();
				
			}
			EventBus.postEvent(32);
			
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Closes any open settings dialog. Under the same condition showLocationProgress uses, it also
	 * turns the progress event off so it does not outlast the screen.
	 */
	@Override
	public void onPause() {

		super.onPause();

		try {
			if (locationDialog != null) {
				locationDialog.dismiss();
				locationDialog = null;
			}			
			if (getOrderPresenter()!=null&&!getOrderPresenter().isFullRegionAllowed())
				MaximaClientServiceProxy.getInstance().submitPacket(new ProgressEvent(false));

		} catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	/**
	 * Progress shows only when a presenter exists, it still restricts the region, and location
	 * tracking is on.
	 */
	private void showLocationProgress() {
		if (getOrderPresenter()==null||getOrderPresenter().isFullRegionAllowed()||!AppSettings.locationTracking)
			return;
		ProgressEvent pe = new ProgressEvent(true, getString(R.string.location_in_process));
		MaximaClientServiceProxy.getInstance().submitPacket(pe);
	}

	@Override
	public String getTitle() {
		return "Новый заказ: Выбор адреса подачи на карте";
	}

}
