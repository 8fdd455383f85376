/*
 * Base fragment that keeps attachment bookkeeping and moves request callbacks onto the handler's
 * thread before they reach the subclass hooks. onAttach and onDetach are final. They keep a
 * process-wide list of weak references to attached fragments and register the fragment with a
 * FragmentHost activity. They also flip the attached flag and tell an optional weakly held
 * listener. onSuccess and onFailure post to the handler and then call onResult or onRequestFailed.
 * onMessage runs on the caller's thread and drops events unless attached. Subclasses customise
 * behaviour through onActivityAttached, onDetachedHook, handleEvent, onBack and navigateMain.
 */
package app.order.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Vector;

import app.event.AppEvent;
import app.event.ReplyEvent;
import app.nav.stack.ScreenStack;
import app.util.ErrorReporter;
import common.log.Logger;
import ru.calbeto.maximaclient.app.server.RequestCallback;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.ui.controls.FragmentHost;

/**
 * BaseFragment that handles onAttach/onDetach and instance retainment.
 */
public abstract class BaseFragment extends Fragment implements RequestCallback {

    /**
     * Callbacks fired from onAttach and onDetach through notifyAttached and notifyDetached.
     */
    public interface FragmentListener {
        public void onFragmentAttached(BaseFragment fragment);
        public void onFragmentDetached(BaseFragment fragment);

    }

    /**
     * Held weakly so the fragment does not keep its listener alive; when it is null or cleared,
     * notifications are skipped.
     */
    private WeakReference<FragmentListener> listener;
    static {
        try {
            // access the mChildFragmentManager and mFragmentManager fields of the Fragment class
            Field childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            Field fragmentManagerField=Fragment.class.getDeclaredField("mFragmentManager");
            childFragmentManagerField.setAccessible(true);
            fragmentManagerField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // A missing field is only logged, so class initialization still completes.
            Logger.logError("Error getting mChildFragmentManager field", e);
        }
    }


    /**
     * Set true near the end of onAttach and false in onDetach; onMessage ignores events while it
     * is false.
     */
    protected boolean attached = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * every post in this class runs there.
     */
    protected Handler handler;
    /**
     * Filled in onCreate, so it is null until then.
     */
    protected SharedPreferences preferences;

    /**
     * Shared by all instances and guarded by synchronizing on the vector itself; onAttach drops
     * any entry for this fragment before appending, so re-attaching does not duplicate it.
     */
    static Vector<WeakReference<BaseFragment>> attachedFragments=new Vector<WeakReference<BaseFragment>>();

    public BaseFragment() {
        handler = new Handler();
    }

    /**
     * Called from onCreate; setRetainInstance(true) keeps this instance across activity
     * recreation, and a subclass can override this to opt out.
     */
    protected void retainInstance() {
        setRetainInstance(true);
    }


    protected void setViewVisibility(View v, int visibility)
    {
        if (v != null)
            v.setVisibility(visibility);
    }


    /**
     * getActivity() supplies the context, so this needs the fragment to be attached.
     */
    protected void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * For callers off the handler's thread; showToast runs later on the handler's Looper.
     */
    protected void postToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    protected void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.common_text_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns false here; subclasses override it to report their own state.
     */
    public boolean isActive(){
        return false;
    }

    // region RequestCallback implementation

    @Override
    public final void onSuccess(final long requestId, final Object result) {
        // onResult runs on the handler's thread; anything it throws is logged and shown through
        // ErrorReporter instead of reaching the Looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseFragment.this.onResult(requestId, result);
                } catch (Exception e) {
                    Logger.logException(e);
                    ErrorReporter.showErrorMessage(getActivity(), getString(R.string.error_net_request_result_processing), e);
                }
            }
        });
    }

    @Override
    public final void onFailure(final long requestId, final String message, final Object result) {
        // Failures take the same hop to the handler's thread before onRequestFailed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // No try block wraps this call, so an exception from onRequestFailed is not caught
                // here.
                BaseFragment.this.onRequestFailed(requestId, message, result);
            }
        });

    }

    /**
     * Runs synchronously on the sender's thread with no handler hop; any exception from
     * handleEvent is logged and shown with its message formatted into the error string.
     */
    public final void onMessage(AppEvent message) {
        try {
            if(!attached) return;
            handleEvent(message);
        } catch (Exception e) {
            Logger.logException(e);
            ErrorReporter.showErrorMessage(getActivity(),
                    String.format(getString(R.string.error_on_message_processing_fr), e.getMessage()), e);
        }
    }
    //endregion

    protected void setClickListener(View v, int id, View.OnClickListener listener) {
        // An id not found in v is skipped without error.
        View b = v.findViewById(id);
        if (b != null)
            b.setOnClickListener(listener);
    }

    /**
     * Wires cmdMainNavigation to navigateMain, which subclasses may override;
     * OrderPreferencesFragment goes back instead.
     */
    protected final void setupNavigation(View v) {
        View b = v.findViewById(R.id.cmdMainNavigation);
        if (b != null)
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateMain();
                }
            });

    }

    /**
     * Order matters: list entry, host registration, attached=true, onActivityAttached, then the
     * listener, so hooks already see the fragment as attached. super runs first, so a logged
     * exception does not stop the attach.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try
            {
                synchronized (attachedFragments){
                    // Walking backwards keeps later indices valid after remove(i).
                    for(int i = (attachedFragments.size() - 1); i>=0; i--){
                        WeakReference<BaseFragment> reference = attachedFragments.get(i);
                        if(reference.get()==this){
                            attachedFragments.remove(i);
                        }
                    }
                    attachedFragments.add(new WeakReference<BaseFragment>(this));
                }
                if (activity instanceof FragmentHost) {
                    ((FragmentHost) activity).registerFragment(this);
                }
                attached = true;
                onActivityAttached(activity);
                notifyAttached(this);
            }
            catch (Exception exc)
            {
                ErrorReporter.logError("onAttach", exc);
            }
    }

    /**
     * getActivity() is non-null during onCreate, so the preferences lookup has a context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retainInstance();
        Bundle args = getArguments();
        if (args != null && args.containsKey("param_fragment_id")) {
            int id = args.getInt("param_fragment_id");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Mirrors onAttach. onDetachedHook runs while attached is still true and the activity is still
     * reachable, then the flag is cleared and the host unregisters. super.onDetach is outside the
     * try, so it runs even if the cleanup throws.
     */
    @Override
    public final void onDetach() {
        try {
            synchronized (attachedFragments){
                for(int i = (attachedFragments.size() - 1); i>=0; i--){
                    WeakReference<BaseFragment> reference = attachedFragments.get(i);
                    if(reference.get()==this){
                        attachedFragments.remove(i);
                    }
                }
            }
            onDetachedHook();
            // Captured before super.onDetach, while getActivity() still returns the activity.
            FragmentActivity activity = getActivity();
            attached = false;
            notifyDetached(this);
            if (activity!= null && activity instanceof FragmentHost) {
                ((FragmentHost) activity).unregisterFragment(this);
            }
        } catch (Exception e) {
            ErrorReporter.logError("onDetach", e);
        }
        super.onDetach();
    }

    protected void notifyAttached(BaseFragment fragment){
        if(listener != null){
            FragmentListener l = listener.get();
            if(l!=null)
                l.onFragmentAttached(fragment);
        }
    }

    protected void notifyDetached(BaseFragment fragment){
        if(listener != null){
            FragmentListener l = listener.get();
            if(l!=null)
                l.onFragmentDetached(fragment);
        }
    }

    /**
     * Defaults to the class name; subclasses override it with a readable title.
     */
    public String getTitle() {
        return getClass().getName();
    }

    private boolean backHandled;

    /**
     * Back from the activity, after the screen stack. True when the fragment's back hook took it.
     */
    public boolean onBackPressed() {
        // The base onBack resets the flag, so the default result is false; an onBack override that
        // skips super leaves it true and reports the back press as handled.
        backHandled = true;
        onBack();
        return backHandled;
    }

    protected void onBack() {
        backHandled = false;
    }

    protected void onActivityAttached(Activity activity){

    }

    protected void onDetachedHook(){

    }

    protected void handleEvent(AppEvent message) {
        int type = message.code;
        // Only type 10 is handled: it is cast to ReplyEvent and routed by failed. Other
        // types are ignored.
        if (type == 10) {
            ReplyEvent e = (ReplyEvent) message;
            if (e.failed) {
                // These dispatches run on onMessage's thread, unlike onSuccess and onFailure,
                // which post to the handler first.
                onRequestFailed(e.requestId, e.errorMessage, e.data);
            } else {
                onResult(e.requestId, e.data);
            }
        }
    }

    protected void onRequestFailed(long requestId, String message, Object data) {
    }

    protected void onResult(long requestId, Object data) {
    }
    /**
     * Differs from showAlert by having a title and an OK button in place of the Close string.
     */
    protected void showMessageDialog(String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(title);
        b.setMessage(message);
        b.setCancelable(true);
        b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog d = b.create();
        d.show();
    }

    /**
     * Asks the shared ScreenStack to re-evaluate state, and shows any error instead of throwing.
     */
    protected void navigateMain() {
        try {
            ScreenStack.getInstance().notifyStateChanged();
        } catch (Exception e) {
            ErrorReporter.showError(getActivity(), e);
        }
    }
}
