/*
 * Shows the presenter's additional delivery addresses in a drag-sortable list and edits that list
 * in place. Removals and moves are made on the Vector from getAdditionalAddresses, then announced
 * to the adapter with notifyDataSetChanged; a removal also resets pricing. A long press enters
 * edit mode and shows the Ready button, which ends it. Tapping the add row (view type 3) returns
 * to the address selector, and Next only refreshes the screen stack.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Vector;

import app.core.client.data.AddressListAdapter;
import app.nav.stack.ScreenStack;
import app.activeorder.CreateOrderPresenter;
import app.util.ErrorReporter;
import common.log.Logger;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class AddressListFragment extends BaseFragment {

	DragSortListView addressListView;
	
	/**
	 * Cached on first lookup by getPresenter. onCreateView uses its result without a null check,
	 * so a CreateOrderPresenter must be on the stack when the view is built.
	 */
	CreateOrderPresenter presenter;
	View readyButton;

	public static AddressListFragment newInstance() {
		return new AddressListFragment();
	}


    /**
     * The list is not passed anywhere here. Edits were already made on the presenter's Vector, so
     * only refreshScreen is called.
     */
    private void submitAddresses() {
        try {

            ScreenStack.getInstance().refreshScreen();
        }
        catch (Exception e) {
            ErrorReporter.report(getActivity(),e);

        }
    }

	CreateOrderPresenter getPresenter() {
		if (presenter==null) {
			presenter = (CreateOrderPresenter) ScreenStack.getInstance().findScreen(CreateOrderPresenter.class);
		}
		return presenter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragment = inflater.inflate(R.layout.fragment__create_order__address_to_new, container, false);
        setupNavigation(fragment);

        addressListView = (DragSortListView)fragment.findViewById(R.id.items);

		// Both callbacks use the adapter position as the index into the presenter's list.
		final AddressListAdapter adapter = new AddressListAdapter(getActivity(), inflater, getPresenter().getAdditionalAddresses()) {

			@Override
			protected void onRemove(int position, Address address) {
				try {
					// Pricing is reset after a removal because the set of addresses has changed.
					getPresenter().getAdditionalAddresses().remove(position);
					getPresenter().resetPricing();
					notifyDataSetChanged();
				} catch (Exception e) {
					Logger.logError(e);
				}
			}

			@Override
			protected void onEdit(int position, Address address) {
				try {
					getPresenter().startEditToAddress(position);
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		};

		readyButton = fragment.findViewById(R.id.ready);
		// Ready ends edit mode and hides itself; the long-press listener shows it again.
		readyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					adapter.setEditMode(false);
					view.setVisibility(View.GONE);
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		});

		addressListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					adapter.setEditMode(true);
					readyButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Logger.logError(e);
				}
				// Returning true consumes the long press, so it is not also delivered as a click.
				return true;
			}
		});


		addressListView.setDropListener(new DragSortListView.DragSortListener() {
			@Override
			public void drop(int from, int to) {
				// 3 — тип строки добавления адреса, она не перемещается
				if (adapter.getItemViewType(from) == 3 || adapter.getItemViewType(to) == 3)
					return;


				// A move is a removal followed by an insert at the target index. For example,
				// dragging item 0 to 2 in [A,B,C] gives [B,C,A].
				Vector<Address> addresses = getPresenter().getAdditionalAddresses();
				Address movedAddress = addresses.elementAt(from);
				addresses.removeElementAt(from);
				addresses.insertElementAt(movedAddress, to);

				adapter.notifyDataSetChanged();
			}

			@Override
			public void remove(int i) {
			}

			@Override
			public void drag(int i, int i1) {

			}
		});


		addressListView.setAdapter(adapter);


        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					// Only the add-address row reacts to a tap here; taps on address rows are
					// ignored by this listener.
					if (adapter.getItemViewType(i) == 3)
					{
						getPresenter().resetToAddressSelector();
					}
				}
				catch (Exception e)
				{
					ErrorReporter.report(getActivity(), e);
				}
            }
        });

        View btnNext = fragment.findViewById(R.id.btnNext);
        if (btnNext!=null)
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitAddresses();
                }
            });


		return fragment;
	}

	@Override
	protected void onBack() {
		try {
			ScreenStack.getInstance().goBack();
		}
		catch (Exception e)
		{
			ErrorReporter.report(getActivity(), e);

		}
	}

	@Override
	public String getTitle() {
		return "Новый заказ: Список адресов доставки";
	}

}
