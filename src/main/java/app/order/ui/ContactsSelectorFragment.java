/*
 * Shows the device's phone contacts as a multi-select list and hands the chosen ones to the
 * ReferencesPage screen found on the screen stack. onCreateView wires the send button and row
 * clicks, then defers loadContacts through the handler. loadContacts fills a ContactAdapter, and
 * that adapter's selection listener drives the bottom panel and the count on the send button.
 * Sending goes through submitSelection to ReferencesPage.inviteContacts. Bus events either open a
 * name dialog, which saves the name and then submits, or clear the selection and start an SMS app
 * with contacts and text taken from the event. A RESULT_OK back from that SMS request (code 1)
 * moves ReferencesPage to PrefsScreenKind.Prefs.
 */
package app.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

import app.ui.adapter.ContactAdapter;
import app.event.AppEvent;
import app.event.SmsRequestMessage;
import app.activeorder.ReferencesPage;
import app.nav.stack.ScreenStack;
import app.activeorder.PrefsScreenKind;
import app.util.ErrorReporter;
import common.log.Logger;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.contacts.ContactItem;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ContactsSelectorFragment extends BaseFragment {

    /**
     * Views are looked up in onCreateView. itemsList stays INVISIBLE and adapter stays null until
     * loadContacts has run.
     */
    View rootView;
    TextView sendButton;
    View bottomPanel;
    ContactAdapter adapter;
    android.widget.ListView itemsList;
    /**
     * Kept from onCreateView so that showNameDialog can inflate its dialog layout later.
     */
    LayoutInflater inflater;
    View loadingIndicator;

    public static ContactsSelectorFragment newInstance() {
        return new ContactsSelectorFragment();
    }

    private void loadContacts() {
        try {
            Vector<ContactItem> contacts = new Vector<>();

            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};

            // Queries phone data rows sorted by display name, so a contact with several numbers
            // yields one ContactItem per number, each carrying the same name.
            Cursor people = getActivity().getContentResolver().query(uri, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            // Column indexes are resolved once against the two-column projection, so each row is
            // read by index.
            int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int indexPhone = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            people.getColumnNames();

            // On an empty cursor moveToFirst is false, so the list stays empty but the adapter is
            // still attached and the list is made visible.
            if (people.moveToFirst()) {
                do {
                    String name = people.getString(indexName);
                    String number = people.getString(indexPhone);
                    contacts.add(new ContactItem(name, number));

                } while (people.moveToNext());
            }
            people.close();

            // The spinner is hidden once the rows are read, just before the list replaces it.
            loadingIndicator.setVisibility(View.GONE);

            adapter = new ContactAdapter(getActivity());
            adapter.setContacts(contacts);
            // Called by the adapter with the current selection after each toggle; it switches the
            // bottom panel and the send button label together.
            adapter.setSelectionListener(new ContactAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(Vector<ContactItem> contacts) {
                    try {
                        // With no selection the panel hides and the label returns to the plain
                        // text. With 3 contacts selected the label becomes references__send_sms_n
                        // formatted with 3.
                        if (contacts == null || contacts.size() == 0) {
                            bottomPanel.setVisibility(View.GONE);
                            sendButton.setText(getString(R.string.references__send_sms));
                        } else {
                            bottomPanel.setVisibility(View.VISIBLE);
                            sendButton.setText(getString(R.string.references__send_sms_n, contacts.size()));
                        }
                    } catch (Exception ex) {
                        ErrorReporter.report(ex);
                    }
                }
            });
            itemsList.setAdapter(adapter);
            itemsList.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void onSendClicked() {
        submitSelection();
    }

    /**
     * The parameter named adapter is the ListView's AdapterView and shadows the field, which is
     * why the toggle goes through this.adapter.
     */
    private void onContactToggled(AdapterView<?> adapter, View rowView, int position, long id) {
        try {
            ContactItem item = (ContactItem) adapter.getItemAtPosition(position);
            this.adapter.toggleSelection(item);
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    private void launchSmsIntent(Vector<ContactItem> to, String body) {
        StringBuilder phones = new StringBuilder();

        // Joins the numbers with ";" and only adds a separator once something has been appended.
        // For "111" and "222" it builds "111;222", and an empty first number leaves no leading
        // ";".
        for (int i = 0; i < to.size(); i++) {
            if (!StringUtils.isEmpty(phones.toString())) {
                phones.append(";");
            }
            phones.append(to.elementAt(i).getPhone());
        }

        Intent intent = null;
        // From KitKat on, an ACTION_VIEW on the "smsto:" URI opens the SMS app. Older versions
        // address the SMS app through the vnd.android-dir/mms-sms type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new Intent(Intent.ACTION_SEND);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("smsto:"));

        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
        }

        // Recipients and text travel as the "address" and "sms_body" extras, which the SMS app
        // reads to prefill the message.
        intent.putExtra("address", phones.toString());
        intent.putExtra("sms_body", body);

        // Request code 1 is the one onActivityResult checks to recognise the return from the SMS
        // app.
        startActivityForResult(intent, 1);

    }

    private void submitSelection() {

        // Does nothing when no ReferencesPage is on the stack. Otherwise the adapter's current
        // selection is passed as is, even if it is empty.
        ReferencesPage refScreen = (ReferencesPage) ScreenStack.getInstance().findScreen(ReferencesPage.class);
        if (refScreen != null) {
            Vector<ContactItem> selected = adapter.getSelected();
            refScreen.inviteContacts(selected);
        }

    }

    /**
     * Asks for the user's name. A confirmed non-empty name is stored in UserSession and saved
     * before submitSelection runs, so the invite goes out only after a name exists.
     */
    private void showNameDialog() {
        try {

            final AlertDialog.Builder popupBuilder = new AlertDialog.Builder(getActivity());
            View popupView = inflater.inflate(R.layout.dialog__input_name, null, false);

            final TextView input = (TextView) popupView.findViewById(R.id.reason);

            popupBuilder.setView(popupView);
            popupBuilder.setCancelable(true);
            popupBuilder.setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = input.getText().toString();
                    // An empty name shows an alert and skips both saving and submitting.
                    if (StringUtils.isEmpty(name)) {
                        showAlert(getString(R.string.references__input_name__name_is_empty));
                        return;
                    }
                    UserSession.getInstance().setName(name);
                    UserSession.getInstance().save();
                    submitSelection();

                    dialog.dismiss();
                }
            });
            popupBuilder.setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog popup = popupBuilder.create();
            popup.show();

            // Focuses the input and forces the soft keyboard so the user can type without tapping
            // the field.
            input.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only code 1, which launchSmsIntent sets, is handled here. Every other code goes to the
        // base class.
        if (requestCode == 1) {

            // A cancelled or failed SMS activity leaves ReferencesPage in its current state.
            boolean success = resultCode == Activity.RESULT_OK;
            if (success) {
                ReferencesPage refPage = (ReferencesPage) ScreenStack.getInstance().findScreen(ReferencesPage.class);
                if (refPage != null) {
                    refPage.setState(PrefsScreenKind.Prefs);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for showNameDialog, which runs later from an event.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment__contacts_selector, container, false);
        setupNavigation(rootView);

        loadingIndicator = rootView.findViewById(R.id.waitingIndicator);
        // The spinner starts visible and the list invisible (below) until loadContacts swaps them.
        loadingIndicator.setVisibility(View.VISIBLE);

        bottomPanel = rootView.findViewById(R.id.bottom);

        sendButton = (TextView) rootView.findViewById(R.id.btnSend);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactsSelectorFragment.this.onSendClicked();
                }
            });
        }
        itemsList = (android.widget.ListView) rootView.findViewById(R.id.items);
        itemsList.setVisibility(View.INVISIBLE);
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View rowView, int position, long id) {
                ContactsSelectorFragment.this.onContactToggled(adapter, rowView, position, id);
            }
        });

        // Posting defers the contacts query until after onCreateView has returned its layout,
        // instead of running it inline during view creation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });


        return rootView;
    }

    @Override
    public String getTitle() {
        return "Рефералка: выбор контакта";
    }

    @Override
    protected void handleEvent(AppEvent message) {

        // Code 52 opens the name dialog and code 55 starts the SMS flow. Any other code is handled
        // by BaseFragment.
        switch (message.code) {
            case 52:
                showNameDialog();
                break;
            case 55: {
                // A code-55 event is expected to be an SmsRequestMessage. The selection is cleared
                // before the SMS app starts, so a later return shows no checked contacts.
                SmsRequestMessage m = (SmsRequestMessage) message;
                adapter.clearSelection();
                launchSmsIntent(m.contacts, m.text);
                break;
            }
            default:
                super.handleEvent(message);
                break;
        }

    }

    @Override
    protected void onBack() {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }
}
