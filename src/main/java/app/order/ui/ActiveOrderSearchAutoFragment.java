/*
 * Shows an active order while a car is being sought: bindViews looks up the layout's views and
 * wires their listeners, and handleEvent reacts to app events by numeric code, redrawing the
 * caption, the driver auction list, the cancel reasons or the custom price panel. The custom price
 * panel works on three parallel string vectors and currentIndex: applyOrderData fills them from
 * the cached price list, the plus and minus buttons move the index, and updateCustomPriceView
 * shows the entry. updateArrival draws either the preliminary-order time, re-posting itself every
 * 15 seconds through refreshRunnable until onDetachedHook removes it, or the search state with
 * radar, map cover and crew message. Map moves, zoom and markers go out as packets through
 * MaximaClientServiceProxy. Most handlers read fields set in bindViews, so they rely on it having
 * run first.
 */
package app.order.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import app.ui.adapter.DriverAuctionAdapter;
import core.client.app.config.CacheManager;
import app.event.AppEvent;
import app.event.CancelOrderEvent;
import app.event.MoveMapEvent;
import app.event.MapMarkerCommand;
import app.event.MapZoomEvent;
import app.event.OrderUpdateEvent;
import app.event.ProgressEvent;
import app.activeorder.ActiveOrderScreen;
import app.util.ErrorReporter;
import app.util.StringUtils;
import lib.core.util.geo.AddressUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.CrewInfo;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.CancelReason;
import ru.calbeto.maximaclient.app.order.CustomCancelReason;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.app.order.OrderKey;
import ru.calbeto.maximaclient.app.price.PriceItem;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import ru.calbeto.utils.ui.controls.RoundedCornerFrame;

/**
 * Screen-specific work happens in the BaseOrderFragment hooks it overrides: getLayoutId picks the
 * layout, bindViews wires it, handleEvent reacts to events and onDetachedHook tears down timers
 * and map markers.
 */
public class ActiveOrderSearchAutoFragment extends BaseOrderFragment {

	/**
	 * Set only when the layout has idAddressToName; updateCaption checks this, addressFromName and
	 * expandIcon for null before touching any of them.
	 */
	TextView addressToName;
	View addressToContainer;
	View expandIcon;

	View preliminaryInfo;
	View arriveTimePrefix;
	TextView arriveDate;
	TextView arriveTime;
	TextView arriveTimeLeft;
	View moreButton;
	View moreHideButton;
	View extraCommandsContainer;
	LinearLayout commandsList;
	View customPriceContainer;
	/**
	 * Loaded from CacheManager for orderRequest in applyOrderData and handed back to the presenter
	 * with the chosen index when a new fare is confirmed.
	 */
	PriceList priceList;
	/**
	 * Key of the order whose prices are on screen; set in applyOrderData and passed to updateFare
	 * on confirm and to onOrderKey on close.
	 */
	OrderKey orderRequest;
	View driverAuctionWaiting;
	TextView driverFio;
	TextView driverCar;
	View circle1;
	View circle2;
	View circle3;
	ListView auctionList;
	View auctionInfos;
	View cancelOrderDialog;
	LinearLayout cancelOrderList;
	TextView description;
	TextView addressFromName;
	TextView customPriceSelected;
	RoundedCornerFrame customPriceBackground;

	private NotificationManager notificationManager;
	View radar;
	FrameLayout radarContainer;
	View mapCover;
	View mapEventsLocker;
	View discountContainer;
	TextView discountSign;
	TextView discountValue;
	View costContainer;
	TextView cost;
	TextView costSign;

	/**
	 * Returned by getLevel; no code in this class assigns it anything but its initial 0.
	 */
	int orderState = 0;

	/**
	 * Parallel display lists with one entry per price item, so a single index selects the price,
	 * the bonus amount and the price after bonus together.
	 */
	Vector<String> priceTexts = new Vector<>();
	Vector<String> bonusTexts = new Vector<>();
	Vector<String> bonusPriceTexts = new Vector<>();
	/**
	 * Stays -1 until applyOrderData sets it from the price list, so updateCustomPriceView and the
	 * plus and minus buttons only work once a price list has been applied.
	 */
	int currentIndex = -1;

	/**
	 * Posted by updateArrival for preliminary orders; each run calls updateArrival again, which
	 * first removes any pending copy, so at most one is queued at a time.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshArrival();
		}
	};
	/**
	 * currentPriceIndex and initialPriceIndex are indexes into the price list. When the two
	 * are equal, a confirm sends no fare update.
	 */
	int currentPriceIndex = 0;
	/**
	 * Written only in applyOrderData, so it keeps the starting index while the plus and minus
	 * buttons move currentPriceIndex.
	 */
	int initialPriceIndex = 0;

	public static ActiveOrderSearchAutoFragment newInstance() {
		return new ActiveOrderSearchAutoFragment();
	}

	/**
	 * Circle views built by startRadarAnimation; the list is cleared and refilled each time the
	 * radar restarts.
	 */
	private ArrayList<View> radarCircles = new ArrayList<View>();
	int circleCount;
	int radarDuration;
	int radarDelay;

	/**
	 * Radar timing: circle i starts radarDelay * i ms after the others are launched and runs
	 * radarDuration ms, so with 50 circles the last begins at 49 * 1000 = 49000 ms and shows from
	 * 49000 to 53000 ms.
	 */
	public ActiveOrderSearchAutoFragment() {
		circleCount = 50;
		radarDuration = 4000;
		radarDelay = 1000;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment__active_order__search_auto_ex;
	}

    @Override
    protected void bindViews(View mainView) {
        // Read before super.bindViews and may be null, which is why the adapter and the map move
        // below check it.
        final ActiveOrderScreen presenter = getPresenter();
        super.bindViews(mainView);

        // An empty click listener makes the view clickable, so taps on the title are consumed
        // instead of reaching the views behind it.
        mainView.findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        discountContainer = mainView.findViewById(R.id.pricingInfo_DiscountContainer);
        discountSign = (TextView) mainView.findViewById(R.id.pricingInfo_DiscountValueSign);
        discountValue = (TextView) mainView.findViewById(R.id.pricingInfo_DiscountValue);
        mainView.findViewById(R.id.pricingInfo_CaptionContainer);
        costContainer = mainView.findViewById(R.id.btnNext_CostContainer);
        cost = (TextView) mainView.findViewById(R.id.btnNext_Cost);
        costSign = (TextView) mainView.findViewById(R.id.btnNext_Sign);
        // The cost row stays hidden until updateCustomPriceView shows it, which happens only with
        // bonuses enabled and a positive bonus balance.
        costContainer.setVisibility(View.GONE);

        driverAuctionWaiting = mainView.findViewById(R.id.driverAuctionWaiting);
        // Like the title, this panel swallows taps so the map and list beneath it cannot be used
        // while a chosen driver is awaited.
        driverAuctionWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        driverFio = (TextView) mainView.findViewById(R.id.driverAuctionWaitingFIO);
        driverCar = (TextView) mainView.findViewById(R.id.driverAuctionWaitingCar);
        // Hidden until showDriverAuction shows it after a driver is accepted;
        // clearCircleAnimations hides it again.
        driverAuctionWaiting.setVisibility(View.GONE);

        circle1 = mainView.findViewById(R.id.circle_1);
        circle2 = mainView.findViewById(R.id.circle_2);
        circle3 = mainView.findViewById(R.id.circle_3);

        // When custom prices are disabled, customPriceContainer, customPriceSelected and
        // customPriceBackground are never assigned and stay null.
        if (AppSettings.isCustomPriceEnabled()) {
            customPriceContainer = mainView.findViewById(R.id.customPrice);
            mainView.findViewById(R.id.btnChangeCustomPrice);
            setClickListener(mainView, R.id.btnChangeCustomPrice, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An unchanged index only closes the panel; otherwise the panel closes
                        // only if updateFare returns true, so it stays open for another try when
                        // the presenter does not accept the fare.
                        if (initialPriceIndex == currentPriceIndex) {
                            setViewVisibility(customPriceContainer, View.INVISIBLE);
                        } else if (getPresenter().updateFare(orderRequest, currentPriceIndex, priceList)) {
                            setViewVisibility(customPriceContainer, View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        Logger.logError(e);
                        ErrorReporter.report(getActivity(), e);
                    }
                }
            });
            setClickListener(mainView, R.id.cmdClose, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Closing hands the order key back to the presenter and hides the panel
                        // whatever price is selected; errors here are only logged.
                        getPresenter().onOrderKey(orderRequest);
                        setViewVisibility(customPriceContainer, View.INVISIBLE);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });

            setClickListener(mainView, R.id.customPriceEx_MinusBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreasePrice();
                }
            });
            setClickListener(mainView, R.id.customPriceEx_PlusBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increasePrice();
                }
            });
            customPriceSelected = (TextView) mainView.findViewById(R.id.customPriceEx_Selected);
            customPriceBackground = (RoundedCornerFrame) mainView.findViewById(R.id.customPriceEx_Background);
        }
        auctionInfos = mainView.findViewById(R.id.auction_infos);
        auctionList = (ListView) mainView.findViewById(R.id.auction_infos_list);
        // The auction block is shown only when auctions are enabled in AppSettings; case 42 in
        // handleEvent reapplies this.
        updateAuctionInfoVisibility();
        if (auctionList != null) {
            // With no presenter the adapter starts without drivers. Case 68 in handleEvent fills
            // it later.
            DriverAuctionAdapter adapter = new DriverAuctionAdapter(getActivity(), presenter == null ? null : presenter.getDrivers());
            auctionList.setAdapter(adapter);

            adapter.setAcceptListener(new DriverAuctionAdapter.AuctionAcceptListener() {
                @Override
                public void onAccept(MapMarker driver) {
                    try {
                        chooseDriver(driver);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                }
            });
        }
        // The cancel panel is filled and shown by fillCancelReasons; its cancel button only hides
        // it, no cancellation is sent.
        cancelOrderDialog = mainView.findViewById(R.id.cancel_order);
        setClickListener(cancelOrderDialog, R.id.btnCancel_CancelOrderDlg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrderDialog.setVisibility(View.GONE);
            }
        });
        cancelOrderList = (LinearLayout) mainView.findViewById(R.id.cancel_order_list);

        radar = mainView.findViewById(R.id.radar);
        radarContainer = (FrameLayout) mainView.findViewById(R.id.radar1);
        FrameLayout radar2 = (FrameLayout) mainView.findViewById(R.id.radar2);

		moreButton = mainView.findViewById(R.id.cmdMore);
		moreHideButton = mainView.findViewById(R.id.cmdMoreHide);
		extraCommandsContainer = mainView.findViewById(R.id.extraCommandsContainer);
		// The extra command menu starts hidden; cmdMore shows it, and cmdMoreHide, a tap on the
		// container, a menu item or the back button hides it.
		setViewVisibility(extraCommandsContainer, View.GONE);

		if (moreButton != null)
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewVisibility(extraCommandsContainer, View.VISIBLE);
				}
			});
		if (moreHideButton != null)
			moreHideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewVisibility(extraCommandsContainer, View.GONE);
				}
			});

		// Two menu rows are built here, edit and cancel, separated by a delimiter row; each hides
		// the menu before acting.
		if (extraCommandsContainer != null) {
			extraCommandsContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					extraCommandsContainer.setVisibility(View.GONE);
				}
			});

			commandsList = (LinearLayout) extraCommandsContainer.findViewById(R.id.llCommands);

			// Rows are inflated with commandsList as parent but not attached, so the layout params
			// come from the list and addView attaches them.
			View editOrderItem = inflater.inflate(R.layout.title_extra_command_item, commandsList, false);
			TextView editOrderText = (TextView) editOrderItem.findViewById(R.id.text);
			editOrderText.setText(R.string.active_order__edit_order);
			editOrderItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewVisibility(extraCommandsContainer, View.GONE);
					showEditOrderDialog();
				}
			});
			commandsList.addView(editOrderItem);

			View delimiter = inflater.inflate(R.layout.title_extra_command_item_delimeter, commandsList, false);
			commandsList.addView(delimiter);

			View cancelOrderItem = inflater.inflate(R.layout.title_extra_command_item, commandsList, false);
			TextView cancelOrderText = (TextView) cancelOrderItem.findViewById(R.id.text);
			cancelOrderText.setText(R.string.active_order__command_main__cancel_order);
			cancelOrderItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setViewVisibility(extraCommandsContainer, View.GONE);
					// Routes through onMainButtonClick, so the menu and the main button cancel the
					// same way, via requestCancel.
					onMainButtonClick(v);
				}
			});
			commandsList.addView(cancelOrderItem);
		}

		preliminaryInfo = mainView.findViewById(R.id.preliminaryOrderInfo);
		arriveTimePrefix = mainView.findViewById(R.id.tvArriveTime_LeftPrefix);
		arriveDate = (TextView) mainView.findViewById(R.id.tvArriveDate);
		arriveTime = (TextView) mainView.findViewById(R.id.tvArriveTime);
		arriveTimeLeft = (TextView) mainView.findViewById(R.id.tvArriveTime_Left);

		addressFromName = (TextView) mainView.findViewById(R.id.idAddressFromName);
		if (addressFromName != null) {
			View addressFrom = mainView.findViewById(R.id.llAddressFrom);
			// Toggles the pickup address between two lines and full text
			addressFrom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int maxLines = TextViewCompat.getMaxLines(addressFromName);
					// Any max-lines value other than 2, including whatever the layout sets first,
					// collapses the text to 2 on the first tap.
					if (maxLines == 2) {
						addressFromName.setMaxLines(100);
					} else {
						addressFromName.setMaxLines(2);
					}
				}
			});
		}

		addressToName = (TextView) mainView.findViewById(R.id.idAddressToName);
		if (addressToName != null) {
			// The container is looked up only with the name view present; updateCaption hides it
			// when the route has one point or none.
			addressToContainer = mainView.findViewById(R.id.llAddressTo);
		}

		mainView.findViewById(R.id.map_events_locker).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the map under the locker gets none while
				// it is visible; updateArrival hides it once a crew plan exists.
				return true;
			}
		});

		View editOrderButton = mainView.findViewById(R.id.edit_order_button);
		if (editOrderButton != null)
			editOrderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEditOrderDialog();
				}
			});

		expandIcon = mainView.findViewById(R.id.icon_expand_collapse);

		LinearLayout midAddresses = (LinearLayout) mainView.findViewById(R.id.midAdresses);

		mapEventsLocker = mainView.findViewById(R.id.map_events_locker);
		mapCover = mainView.findViewById(R.id.map_cover);
		mapCover.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Skipped when the old height was zero, as on the first layout. A cover shrinking
				// from 400 to 300 px gives an offset of (400 - 300) / 2 = 50; a growing cover
				// gives a negative offset.
				if (oldBottom != oldTop)
					try {
						// Shift the map by half of the cover's height change
						MoveMapEvent message = new MoveMapEvent(null);
						message.offset = ((oldBottom - oldTop) - (bottom - top)) / 2;
						MaximaClientServiceProxy.getInstance().submitPacket(message);
					} catch (Resources.NotFoundException e) {
						Logger.logError(e);
					}
			}
		});
		description = (TextView) mainView.findViewById(R.id.description);

		// Centres the map on the pickup only when the presenter, order, pickup and its location
		// are all present.
		if (presenter != null) {
			Order order = presenter.getOrder();
			if (order != null) {
				Address from = order.getFrom();
				if (from != null) {
					LatLon location = from.getLocation();
					if (location != null) {
						MoveMapEvent positionEvent = new MoveMapEvent(location);
						MaximaClientServiceProxy.getInstance().submitPacket(positionEvent);
					}
				}
			}
		}

		clearCircles();

		MaximaClientServiceProxy.getInstance().submitPacket(new MapZoomEvent(14));
	}

	@Override
	void onMainButtonClick(View v) {
		try {
			getPresenter().requestCancel();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	@Override
	protected void updateCaption() {
		super.updateCaption();

		// Nothing below runs without a presenter; updateArrival is called first so the time and
		// radar state are refreshed even when address views are missing.
		final ActiveOrderScreen presenter = getPresenter();
		if (presenter == null)
			return;
		Order order = presenter.getOrder();

		updateArrival(order);

		if (addressToName != null && addressFromName != null && expandIcon != null) {
			Vector<Address> route = order.getRoute();
			// The destination is the last route point only when there are at least two points; a
			// single-point route hides the destination row.
			if (route != null && route.size() > 1) {
				Address addressLast = route.lastElement();
				addressToName.setText(addressLast.getDescription(getContext()));
			} else
				addressToContainer.setVisibility(View.GONE);
			// Without a pickup there is no pickup text to build.
			if (route == null || route.size() == 0)
				return;

			Address addressFirst = route.elementAt(0);
			String text = addressFirst.name;
			boolean hasEntrance = false;
			// Each span's start is the text length before its part is appended, and its end adds
			// the part's length. With pickup name "Oak 5" (5 chars), no entrance and comment
			// "gate", the comment part " gate" spans 5 to 10.
			int entranceStart = 0;
			int entranceEnd = 0;
			ForegroundColorSpan entranceSpan = null;
			if (!StringUtils.isEmpty(addressFirst.entrance)) {
				hasEntrance = true;
				String entranceString = " (" + getString(R.string.entrance_full) + " " + addressFirst.entrance + ")";
				entranceStart = text.length();
				entranceEnd = entranceStart + entranceString.length();
				entranceSpan = new ForegroundColorSpan(getResources().getColor(R.color.new_app__guideline__text_and_background_colors__Dark_text_on_light_backgrounds__Secondary_text));
				text += entranceString;
			}
			boolean hasComment = false;
			int commentStart = 0;
			int commentFinish = 0;
			ForegroundColorSpan commentSpan = null;
			if (!StringUtils.isEmpty(addressFirst.comment)) {
				hasComment = true;
				String commentString = " " + addressFirst.comment;
				// Computed after the entrance part was appended, so the comment offsets already
				// include it.
				commentStart = text.length();
				commentFinish = commentStart + commentString.length();
				commentSpan = new ForegroundColorSpan(getResources().getColor(R.color.new_app__guideline__text_and_background_colors__Dark_text_on_light_backgrounds__Secondary_text));
				text += commentString;
			}
			SpannableString spannableString = new SpannableString(text);

			if (hasEntrance) {
				spannableString.setSpan(entranceSpan, entranceStart, entranceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (hasComment) {
				spannableString.setSpan(commentSpan, commentStart, commentFinish, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			addressFromName.setText(spannableString);
			// Called only after the pickup text is built, so the expand icon is not updated for
			// routes with no points.
			updateExpandIcon();
		}
	}

	boolean isPreliminary(Order order) {
		return order.isPreliminary;
	}

	public boolean isPanelVisible() {
		return true;
	}

	@Override
	public int getLevel() {
		return orderState;
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	void showPriceNotification() {
		// The notification manager is fetched once and reused on later calls.
		try {
			if (notificationManager == null)
				notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			OrderKey orderKey = getPresenter().getOrder().getKey();

			String title = getString(R.string.s__active_order__edit_custom_price__push);
			String message = "";
			// Posts a notification for the current order key with the custom-price title and an
			// empty message; applyOrderData calls this unless quiet mode is on.
			OrderHelper.showNotification(getActivity(), notificationManager, orderKey, title, message);
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	@Override
	public boolean isModal() {
		return false;
	}

	/**
	 * The three circle methods chain: each runs 1000 ms, the end of circle 1 starts circle 2, 2
	 * starts 3 and 3 starts 1 again, giving a 3-second loop until clearCircleAnimations stops the
	 * circles.
	 */
	void startCircle1Animation() {
		Context context = getContext();
		Animation circleAnimation = AnimationUtils.loadAnimation(context, R.anim.circle_out);
		circleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startCircle2Animation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		circleAnimation.setDuration(1000L);
		circle1.setAnimation(circleAnimation);
		circle1.startAnimation(circleAnimation);
	}

	void startCircle2Animation() {
		Context context = getContext();
		Animation circleAnimation = AnimationUtils.loadAnimation(context, R.anim.circle_out);
		circleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startCircle3Animation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		circleAnimation.setDuration(1000L);
		circle2.setAnimation(circleAnimation);
		circle2.startAnimation(circleAnimation);
	}

	void startCircle3Animation() {
		Context context = getContext();
		Animation circleAnimation = AnimationUtils.loadAnimation(context, R.anim.circle_out);
		circleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startCircle1Animation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		circleAnimation.setDuration(1000L);
		circle3.setAnimation(circleAnimation);
		circle3.startAnimation(circleAnimation);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Called before super.onViewCreated; startRadarAnimation does nothing if radarContainer
		// has not been bound yet.
		startRadarAnimation();
		super.onViewCreated(view, savedInstanceState);
	}

	private void clearCircles() {
	}

	@Override
	public String getTitle() {
		return "Текущий заказ: поиск авто";
	}

	@Override
	protected void onDetachedHook() {
		// Removes the pending arrival refresh so it cannot run after detach, then sends commands
		// for the two marker ids that showOrderPoints places, with no location and a true flag.
		handler.removeCallbacks(refreshRunnable);
		MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1001, null, 0, true));
		MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1002, null, 0, true));
		super.onDetachedHook();
	}

	@Override
	protected void handleEvent(AppEvent event) {
		// Cases that break pass the event on to super.handleEvent at the end; case 50 returns
		// early for the current order, so the base class never sees that event.
		switch (event.code) {
		case 68:
			ActiveOrderScreen presenter = getPresenter();
			if (presenter != null) {
				if (!presenter.isPaymentInProgress()) {
					// Circles stop and the waiting panel hides only while no driver payment is in
					// progress, so a chosen driver's panel survives auction updates.
					clearCircleAnimations();
				}
				String status = presenter.getAuctionState();
				// An empty state or "none" clears the list; "active" shows the drivers and hides
				// the description when there are any; "waiting" clears the list and shows the
				// waiting text. Other states change nothing.
				if (!StringUtils.isEmpty(status) && !status.equalsIgnoreCase("none")) {
					if (status.equalsIgnoreCase("active")) {
						Vector<MapMarker> drivers = presenter.getDrivers();
						if (drivers != null && drivers.size() > 0) {
							setViewVisibility(description, View.GONE);
						} else if (!presenter.isPaymentInProgress()) {
							setViewVisibility(description, View.VISIBLE);
						}
						DriverAuctionAdapter adapter = (DriverAuctionAdapter) auctionList.getAdapter();
						adapter.setAuctions(drivers);
					} else if (status.equalsIgnoreCase("waiting")) {
						DriverAuctionAdapter adapter = (DriverAuctionAdapter) auctionList.getAdapter();
						adapter.setAuctions(null);
						description.setText(R.string.service__auction_in_waiting);
					}
				} else {
					DriverAuctionAdapter adapter = (DriverAuctionAdapter) auctionList.getAdapter();
					adapter.setAuctions(null);
				}
			}
			break;

		 case 69:
		 DriverAuctionAdapter adapter = (DriverAuctionAdapter) auctionList.getAdapter();
		 // Redraws the existing auction entries without replacing the driver list.
		 adapter.refresh();
		 break;

		case 40:
			// The custom price panel hides when a progress indicator is switched off; a visible
			// progress event leaves it alone.
			if (!((ProgressEvent) event).visible) {
				hideCustomPrice();
			}
			break;
		case 63:
			hideCustomPrice();
			break;
		case 16:
			// Rebuilds the caption, arrival time and addresses from the presenter's current order.
			updateCaption();
			OrderUpdateEvent oue = (OrderUpdateEvent) event;

			break;
		case 42:
			updateAuctionInfoVisibility();
			break;
		case 72:
			fillCancelReasons();
			break;
		case 21:
			showOrderPoints();
			break;
		case 17:
			// Only events of code 17 that are not CancelOrderEvent instances show the in-process
			// alert.
			if (!(event instanceof CancelOrderEvent)) {
				showAlert(getString(R.string.active_order__cancel__in_process));
			}
			break;
		case 50:
			OrderKey orderKey = (OrderKey) event.data;
			// Price data is applied only for the order on screen; keys of other orders fall
			// through to super.handleEvent.
			if (getPresenter().getOrder().getKey().sameAs(orderKey)) {
				applyOrderData(orderKey);
				return;
			}
			break;
		}
		super.handleEvent(event);
	}

	private void showCancelReasonDialog(final CancelReason reason) {
		// A custom reason first asks for free text and sends it with the cancel; choosing the
		// negative button or dismissing sends nothing. Other reasons cancel at once.
		if (reason instanceof CustomCancelReason) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			View dialogLayout = inflater.inflate(R.layout.dialog__custom_input, null, false);
			final TextView reasonInput = (TextView) dialogLayout.findViewById(R.id.reason);
			builder.setView(dialogLayout);

			builder.setCancelable(true);
			builder.setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Writes the typed text into the reason object from the presenter's list
					// before cancelling with it.
					reason.setText(reasonInput.getText().toString());
					getPresenter().cancelOrder(reason);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			reasonInput.requestFocus();
		} else {
			getPresenter().cancelOrder(reason);
		}
	}

	private void showEditOrderDialog() {
		// Any Throwable while building or showing the dialog is reported rather than thrown.
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setView(R.layout.dialog__edit_active_order);
			builder.setCancelable(true);

			builder.setPositiveButton(R.string.active_order__edit_order__button__edit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is dismissed even if the edit request throws; that error is only
					// logged.
					try {
						getPresenter().requestOrderEdit(getString(R.string.active_order__edit_order__message_for_waiting_server_confirmation_edit_order));
					} catch (Exception e) {
						Logger.logError(e);
					}
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.active_order__edit_order__button__close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Throwable e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	/**
	 * The index is clamped to [0, size - 1], and currentPriceIndex follows it.
	 */
	private void decreasePrice() {
		try {
			// With 5 prices and currentIndex 0 nothing changes, but the view is still redrawn.
			if (currentIndex > 0)
				currentPriceIndex = --currentIndex;
			updateCustomPriceView();
		} catch (Exception e) {
			ErrorReporter.report(getContext(), e);
		}
	}

	private void increasePrice() {
		try {
			// With 5 prices, index 3 moves to 4; at 4, the last index, the index stays and the
			// view is redrawn.
			if (currentIndex < priceTexts.size() - 1)
				currentPriceIndex = ++currentIndex;
			updateCustomPriceView();
		} catch (Exception e) {
			ErrorReporter.report(getContext(), e);
		}
	}

	private void chooseDriver(MapMarker item) {
		ActiveOrderScreen presenter = getPresenter();
		// Accepts a driver only when no payment is already in progress and the auction is not
		// waiting; the flag is set before selectDriver, so repeated taps are ignored until the
		// presenter clears it.
		if (presenter != null && !presenter.isPaymentInProgress() && !presenter.getAuctionState().equalsIgnoreCase("waiting")) {
			presenter.setPaymentInProgress(true);
			// The waiting panel and its circle loop start before the presenter is told which
			// driver was chosen.
			showDriverAuction(item);
			presenter.selectDriver(item);
		}
	}

	private void showOrderPoints() {
		ActiveOrderScreen presenter = getPresenter();
		if (presenter == null)
			return;
		Order order = presenter.getOrder();
		// Markers are placed only once the order has a crew plan.
		if (order == null || !order.hasCrewPlan())
			return;

		Address from = order.getFrom();
		// Pickup and destination get marker ids 1001 and 1002; each is sent only when AddressUtils
		// accepts its coordinates.
		if (from != null && AddressUtils.isValidLocation(from.lat, from.lon))
			MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1001, new LatLon(from.lat, from.lon), R.drawable.mappointa, false));

		Address to = order.getTo();
		if (to != null) {
			if (AddressUtils.isValidLocation(to.lat, to.lon))
				MaximaClientServiceProxy.getInstance().submitPacket(new MapMarkerCommand(1002, new LatLon(to.lat, to.lon), R.drawable.mappointb, false));
		}
	}

	private void fillCancelReasons() {
		cancelOrderDialog.setVisibility(View.VISIBLE);
		// The reasons vector captured here is the one the row listener indexes into, so row tags
		// and list positions stay in step.
		final Vector reasons = getPresenter().getOrderItems();
		View.OnClickListener orderItemExecutor = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The row's tag holds its index in reasons; a failure while opening the reason
					// is only logged.
					showCancelReasonDialog((CancelReason) reasons.elementAt((int) v.getTag()));
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		};

		// Old rows are removed first, so a repeated event 72 replaces the list instead of
		// appending to it.
		cancelOrderList.removeAllViews();
		for (int i = 0; i < reasons.size(); i++) {
			CancelReason reason = (CancelReason) reasons.elementAt(i);

			View child = inflater.inflate(R.layout.list_item__cancel_order_reason_ex, cancelOrderList, false);
			// The row's label is found by the view tag "text", not by id.
			TextView text = (TextView) child.findViewWithTag("text");
			text.setText(reason.getText());

			child.setTag(i);
			child.setOnClickListener(orderItemExecutor);
			cancelOrderList.addView(child);
		}
	}

	private void showWaitingMessage(CrewInfo crewInfo) {
		if (description != null) {
			// Fills the description with the crew's driver name, car model and car number through
			// a format string resource.
			description.setText(getString(R.string.crew_waiting_message_with_crew_plan, crewInfo.driverName, crewInfo.carModel, crewInfo.carNumber));
		}
	}

	/**
	 * Replaces all three display lists, so indexes from an earlier price list never mix with new
	 * ones. Without bonuses, empty strings keep the three lists the same length.
	 */
	private void applyOrderData(OrderKey orderKey) {
		try {
			priceTexts = new Vector<>();
			bonusTexts = new Vector<>();
			bonusPriceTexts = new Vector<>();

			orderRequest = orderKey;
			// The price list for this key comes from CacheManager; the loop below builds one entry
			// in each display list per item.
			priceList = CacheManager.getInstance().getPriceList(orderRequest);
			int pricesCount = priceList.getItems().size();

			for (PriceItem item : priceList.getItems()) {
				String price = item.formatValue();
				priceTexts.add(price);
				if (AppSettings.isBonusesEnabled() && priceList.hasBonuses()) {
					// The bonus amount for an item is derived from its value, and the after-bonus
					// text from formatWithBonus with what that amount is worth.
					int bonusToSpend = priceList.bonusToSpend(item.getValue());
					bonusTexts.add("" + bonusToSpend);
					String bonusCost = item.formatWithBonus(priceList.bonusFor(bonusToSpend));
					bonusPriceTexts.add(bonusCost);
				} else {
					bonusTexts.add("");
					bonusPriceTexts.add("");
				}
			}

			// Current and initial indexes start equal, so confirming without pressing plus or
			// minus sends no fare update.
			currentIndex = priceList.findIndex(null);
			currentPriceIndex = currentIndex;
			initialPriceIndex = currentIndex;
			updateCustomPriceView();

			// The discount row is hidden when bonuses are off, the price list has none, or the
			// balance is zero or less; this method never makes it visible.
			if (AppSettings.isBonusesEnabled() && priceList.hasBonuses()) {
				int bonusCount = UserSession.getInstance().bonusBalance;
				if (bonusCount <= 0) {
					discountContainer.setVisibility(View.GONE);
				}
			} else {
				discountContainer.setVisibility(View.GONE);
			}

			setViewVisibility(customPriceContainer, View.VISIBLE);

			if (!AppSettings.isQuietMode())
				showPriceNotification();

			// The presenter is told to confirm only after the panel is shown and the notification
			// sent.
			getPresenter().confirmOperation();
		} catch (Throwable e) {
			Logger.logException(e);
		}
	}

	private void hideCustomPrice() {
		setViewVisibility(customPriceContainer, View.INVISIBLE);
	}

	private void clearCircleAnimations() {
		// Stops the three pulsing circles started by showDriverAuction and hides the waiting panel
		// with them.
		circle1.clearAnimation();
		circle2.clearAnimation();
		circle3.clearAnimation();
		driverAuctionWaiting.setVisibility(View.GONE);
	}

	private void showDriverAuction(MapMarker item) {
		driverAuctionWaiting.setVisibility(View.VISIBLE);
		// The marker's subtitle goes into the driver name field and its label into the car field.
		driverFio.setText(item.getSubtitle());
		driverCar.setText(item.getLabel());
		startCircle1Animation();
	}

	private void startRadarAnimation() {
		// Each call rebuilds the radar from scratch: old animations are cleared, the circles
		// removed, then circleCount new full-size circles are added.
		ArrayList<View> removeList = new ArrayList<>();
		if (radarContainer == null) return;
		// Iterates over a copy, so clearing radarCircles from inside an animation callback does
		// not disturb the loop.
		for (View view : new ArrayList<>(radarCircles)) {
			view.clearAnimation();
		}
		radarCircles.clear();
		radarContainer.removeAllViews();
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.RIGHT;
		for (int i = 0; i < circleCount; i++) {
			final FrameLayout circle = new FrameLayout(getActivity());
			circle.setLayoutParams(layoutParams);
			circle.setBackgroundResource(R.drawable.wave_circles);
			circle.setVisibility(View.INVISIBLE);
			radarContainer.addView(circle);
			final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar2);
			animation.setRepeatCount(Animation.INFINITE);
			// Circle i waits radarDelay * i ms before it starts; with a 1000 ms delay circle 10
			// begins at 10000 ms and runs 4000 ms.
			animation.setStartOffset(radarDelay * i);
			animation.setDuration(radarDuration);
			final Animation.AnimationListener animationListener;
			if (i == circleCount - 1) {
				// The last circle restarts the whole radar when it ends
				animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						circle.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Circles stay invisible outside their own run, appearing only between
						// start and end.
						circle.setVisibility(View.INVISIBLE);

						startRadarAnimation();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				};
			} else {
				animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						circle.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						circle.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				};
			}
			animation.setAnimationListener(animationListener);
			circle.setAnimation(animation);
			radarCircles.add(circle);
		}
		// All circles are started only after every one is built, so their start offsets count from
		// the same moment.
		for (View view : new ArrayList<>(radarCircles)) {
			view.startAnimation(view.getAnimation());
		}

	}

	/**
	 * currentIndex must be a valid index into the display lists. Discount and cost are refreshed only
	 * with bonuses enabled and a positive balance.
	 */
	private void updateCustomPriceView() {
		// Only the price line is updated without bonus checks, so the discount and cost rows keep
		// their previous text when bonuses are off or the balance is zero.
		customPriceSelected.setText(priceTexts.elementAt(currentIndex));
		if (AppSettings.isBonusesEnabled()) {
			if (UserSession.getInstance().bonusBalance > 0) {
				discountValue.setText(bonusTexts.elementAt(currentIndex));
				discountSign.setText(AppSettings.getCurrency(getContext()));

				// The cost row is made visible only here; only bindViews hides it.
				costContainer.setVisibility(View.VISIBLE);
				cost.setText(bonusPriceTexts.elementAt(currentIndex));
				costSign.setText(AppSettings.getCurrency(getContext()));
			}
		}
		if (customPriceBackground != null)
			customPriceBackground.updateCorners();
	}

	private void updateExpandIcon() {
		Vector<Address> route = getPresenter().getOrder().getRoute();
		// Midpoints are the route points between pickup and destination: 4 points give 2 and show
		// the icon, 2 points give 0 and 1 point gives -1, both hiding it.
		int midPoints = route == null ? 0 : route.size() - 2;
		expandIcon.setVisibility(midPoints > 0 ? View.VISIBLE : View.GONE);
	}

	private void updateAuctionInfoVisibility() {
		setViewVisibility(auctionInfos, AppSettings.isAuctionEnabled() ? View.VISIBLE : View.GONE);
	}

	private void updateArrival(Order order) {
		// Any pending refresh is removed first, so each call leaves at most one queued refresh.
		handler.removeCallbacks(refreshRunnable);
		if (isPreliminary(order)) {
			setViewVisibility(preliminaryInfo, View.VISIBLE);
			Calendar c = Calendar.getInstance();
			int currentYear = c.get(Calendar.YEAR);
			int currentMonth = c.get(Calendar.MONTH) + 1; // [0; 11] -> [1; 12]
			int currentDay = c.get(Calendar.DAY_OF_MONTH);
			Calendar next = Calendar.getInstance();
			next.add(Calendar.DAY_OF_MONTH, 1);

			// Built from the current moment, so its seconds and milliseconds come from now and
			// only the date, hour and minute are set from the order.
			Calendar orderDate = new GregorianCalendar();
			orderDate.set(Calendar.YEAR, order.year);
			// Order months are 1-based, Calendar months 0-based.
			orderDate.set(Calendar.MONTH, order.month - 1);
			orderDate.set(Calendar.DAY_OF_MONTH, order.day);
			orderDate.set(Calendar.HOUR_OF_DAY, order.hour);
			orderDate.set(Calendar.MINUTE, order.minute);

			// A same-day order hides the date; tomorrow shows the lowercased tomorrow string; any
			// other day shows dd.MM.yyyy.
			if (order.year == currentYear && order.month == currentMonth && order.day == currentDay) {
				setViewVisibility(arriveDate, View.GONE);
			} else if (order.year == next.get(Calendar.YEAR) && order.month == next.get(Calendar.MONTH) + 1 && order.day == next.get(Calendar.DAY_OF_MONTH)) {
				arriveDate.setText(getText(R.string.tomorrow).toString().toLowerCase());
			} else {
				setViewVisibility(arriveDate, View.VISIBLE);
				final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

				arriveDate.setText(formatter.format(orderDate.getTime()));
			}
			// The hour is printed as is, while the minute goes through
			// StringUtils.formatTwoDigits.
			arriveTime.setText(String.format("%s:%s", order.hour, StringUtils.formatTwoDigits(order.minute)));
			long millisUntilOrder = orderDate.getTimeInMillis() - c.getTimeInMillis();
			// The countdown shows only when the order is ahead and less than 5 hours away. For
			// 9,300,000 ms left, hours = 2 and minutes = (9,300,000 - 7,200,000) / 60,000 = 35.
			if (millisUntilOrder >= 0) {
				long hours = millisUntilOrder / (1000l * 60l * 60l);
				if (hours < 5) {
					setViewVisibility(arriveTimePrefix, View.VISIBLE);
					setViewVisibility(arriveTimeLeft, View.VISIBLE);
					arriveTimeLeft.setText(String.format("%s:%s", hours, StringUtils.formatTwoDigits((millisUntilOrder - (1000l * 60l * 60l * hours)) / (1000l * 60l))));
				} else {
					setViewVisibility(arriveTimePrefix, View.GONE);
					setViewVisibility(arriveTimeLeft, View.GONE);
				}
			} else {
				setViewVisibility(arriveTimePrefix, View.GONE);
				setViewVisibility(arriveTimeLeft, View.GONE);
			}
			// Every 15 seconds refreshRunnable calls updateArrival again, keeping the countdown
			// current.
			handler.postDelayed(refreshRunnable, 15 * 1000);
		} else {
			setViewVisibility(preliminaryInfo, View.GONE);

			final ActiveOrderScreen presenter = getPresenter();
			if (presenter != null) {
				Order order1 = presenter.getOrder();
				// With a crew plan, the radar, map cover and touch locker are hidden, the crew
				// message is shown and the route markers are placed.
				if (order1 != null && order1.hasCrewPlan()) {
					showWaitingMessage(order1.getCrewPlan());
					radar.setVisibility(View.GONE);
					mapCover.setVisibility(View.GONE);
					mapEventsLocker.setVisibility(View.GONE);
					showOrderPoints();
					return;
				}

			}
			// Without a crew plan the cover and locker stay on and the map cannot be touched.
			mapCover.setVisibility(View.VISIBLE);
			mapEventsLocker.setVisibility(View.VISIBLE);
			if (AppSettings.isAuctionEnabled() && order.isAuction())
				description.setText(R.string.service__auction_in_progress);

			// The radar's visibility is set in a posted runnable, so it is applied after this call
			// returns, shown only when the order has a pickup.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (order.getFrom() != null) {
							radar.setVisibility(View.VISIBLE);
						} else {
							radar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						Logger.logError(e);
					}
				}
			});
		}
	}

	private void refreshArrival() {
		try {
			// Re-reads the order from the presenter on each tick; if this throws before
			// updateArrival re-posts, no further refresh is queued.
			updateArrival(getPresenter().getOrder());
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	@Override
	public boolean onBackPressed() {
		// While the extra command menu is visible, back only hides it and consumes the press.
		if (extraCommandsContainer != null && extraCommandsContainer.getVisibility() == View.VISIBLE) {
			extraCommandsContainer.setVisibility(View.INVISIBLE);
			return true;
		}
		return super.onBackPressed();
	}
}
