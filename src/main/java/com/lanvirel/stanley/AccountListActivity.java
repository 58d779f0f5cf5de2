/*
 * Lists the saved accounts and, when one is tapped, logs in to that account's server and loads its
 * devices before opening the device list. Control passes through callbacks in a fixed order:
 * getVersion, login, listDevices and device parsing, then for version two servers getCapabilities
 * and capability parsing, and getSources with source parsing only when some device reports more
 * than one source. Each step reads what the previous one left in the DataController singleton
 * (server version flags, session id, device list), so the steps cannot be reordered. Dialogs are
 * found by fragment tag, and hiding a dialog or cancelling a parse task is posted to a Handler so
 * it runs later on the main thread.
 */
package com.lanvirel.stanley;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.stanley.api.VHSApi;
import com.lanvirel.stanley.asynctasks.ParseCapabilitiesAsyncTask;
import com.lanvirel.stanley.asynctasks.ParseDevicesAsyncTask;
import com.lanvirel.stanley.asynctasks.ParseSourcesAsyncTask;
import com.lanvirel.stanley.fragments.AccountListFragment;
import com.lanvirel.stanley.fragments.AlertDialogFragment;
import com.lanvirel.stanley.fragments.ErrorDialogFragment;
import com.lanvirel.stanley.fragments.ProgressDialogFragment;
import com.lanvirel.stanley.httpclient.HttpResponse;
import com.lanvirel.stanley.httpclient.MyHttpsClient;
import com.lanvirel.stanley.model.Account;
import com.lanvirel.stanley.model.DataController;
import com.lanvirel.stanley.model.Device;
import com.lanvirel.stanley.model.MyProvider;
import com.lanvirel.stanley.model.Provider;
import com.lanvirel.stanley.model.Sources;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountListActivity extends SherlockFragmentActivity implements AccountListFragment.OnAccountListItemClickListener, AccountListFragment.OnAccountListItemLongClickListener, AlertDialogFragment.OnAlertDialogListener, ErrorDialogFragment.OnErrorDialogListener, VHSApi.OnGetVersionListener, VHSApi.OnLoginListener, VHSApi.OnListDevicesListener, ParseDevicesAsyncTask.OnParseDevicesListener, VHSApi.OnGetCapabilitiesListener, ParseCapabilitiesAsyncTask.OnParseCapabilitiesListener, VHSApi.OnGetSourcesListener, ParseSourcesAsyncTask.OnParseSourcesListener {
    private static final String TAG = AccountListActivity.class.getSimpleName();
    /**
     * Replaced on every account tap; each step of the login chain calls back into this activity
     * and then issues its next request on this same instance.
     */
    private VHSApi mVHSApi;
    private AccountListFragment mAccountListFragment;
    /**
     * Index of the account last tapped, edited or marked for deletion. onPositiveButtonAlertDialog
     * and startDeviceListActivity read it later, so it must be set before those run.
     */
    private int mAccountIndex;
    private Account mAccount;
    /**
     * Each of these three fields holds the most recently started task of its kind, so the matching
     * cancel method can reach it.
     */
    private ParseDevicesAsyncTask mParseDevicesAsyncTask;
    private ParseSourcesAsyncTask mParseSourcesAsyncTask;
    private ParseCapabilitiesAsyncTask mParseCapabilitiesAsyncTask;
    /**
     * Set in onCreate. Posted runnables read them when they run.
     */
    private FragmentManager mFragmentManager;
    /**
     * Created in onCreate on the main thread, so post() queues runnables on that thread's looper.
     */
    private Handler mHandler;

    // Override Methods


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_account_list);

        mHandler = new Handler();

        mFragmentManager = getSupportFragmentManager();

        // The list fragment is declared in the layout set just above, so it can be found by id
        // only after setContentView has run.
        mAccountListFragment = (AccountListFragment) mFragmentManager.findFragmentById(R.id.account_list_fragment);

        // Providers are loaded here, before any tap, because onAccountListItemClick and
        // startDeviceListActivity look up providers by key.
        DataController.getInstance(getApplicationContext()).loadProviders();
        DataController.getInstance(getApplicationContext()).loadMyProviders();

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Accounts are reloaded on every resume, so accounts added or edited in AddAccountActivity
        // appear when the user comes back.
        setAccountListFragmentAdapter();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.account_list, menu);

        return true;
    }


    // Override Listener Methods


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Only the settings and add-account items start an activity; any other id still returns
        // true.
        switch (item.getItemId()) {
            case R.id.settings:
                Intent settingsActivity = new Intent(this, SettingsActivity.class);
                startActivity(settingsActivity);
                return true;
            case R.id.add_account:
                Intent addAccountActivity = new Intent(this, AddAccountActivity.class);
                startActivity(addAccountActivity);
                return true;

        }
        return true;
    }


    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");
    }


    public void onAccountListItemClick(int index) {
        Log.d(TAG, "onAccountListItemClick");

        // Without a connection no request is made; only the error dialog is shown.
        if (DataController.getInstance(getApplicationContext()).isNetworkAvailable()) {

            showProgressDialog("Loading...");
            mAccountIndex = index;

            mAccount = DataController.getInstance(getApplicationContext()).getAccountAtIndex(mAccountIndex);
            String providerName = mAccount.getProvider();
            // The account's provider name is looked up among preset providers first. If none
            // matches, the user-defined provider is used, with its port fixed to "80" instead of a
            // port read from the provider.
            Provider provider = DataController.getInstance(getApplicationContext()).getAvhsProviderForKey(providerName);
            if (provider != null) {
                mVHSApi = new VHSApi(this, provider.getHost(), provider.getPort(), mAccount.getUserName(), mAccount.getPassword(), provider.isSecure(), 60000);
            } else {
                MyProvider myProvider = DataController.getInstance(getApplicationContext()).getMyProviderForKey(providerName);
                mVHSApi = new VHSApi(this, myProvider.getHost(), "80", mAccount.getUserName(), mAccount.getPassword(), myProvider.isSecure(), 60000);
            }
            // Starts the login chain; the reply arrives in onGetVersionComplete while the progress
            // dialog stays up.
            mVHSApi.getVersion();


        } else {
            showErrorDialog("Account Login", "No Internet or WIFI connection available.");
        }
    }

    // Override AccountListFragment Listener Methods


    public void onAccountListItemEdit(int index) {
        Log.d(TAG, "onAccountListItemEdit");

        mAccountIndex = index;

        // The "Edit" flag and the account index are passed as extras.
        Intent intent = new Intent(getApplicationContext(), AddAccountActivity.class);
        intent.putExtra("Edit", true);
        intent.putExtra("AccountIndex", mAccountIndex);
        startActivity(intent);
    }


    public void onAccountListItemDelete(int index) {
        Log.d(TAG, "onAccountListItemDelete");

        // The index is stored because the dialog's button callbacks receive no index.
        mAccountIndex = index;

        showAlertDialog("Delete?", "This account will be deleted.", "Delete", "Cancel");
    }

    // Override AlertDialogFragment Listener Methods


    public void onPositiveButtonAlertDialog() {
        Log.d(TAG, "onPositiveButtonAlertDialog");

        hideAlertDialog();
        // The account is found again by the stored index and deleted by its name, and the list is
        // reloaded next so the removed row disappears.
        DataController.getInstance(getApplicationContext()).deleteAccount(DataController.getInstance(getApplicationContext()).getAccountAtIndex(mAccountIndex).getAccountName());
        setAccountListFragmentAdapter();

    }


    public void onNegativeButtonAlertDialog() {
        Log.d(TAG, "onNegativeButtonAlertDialog");

        hideAlertDialog();
    }

    // Override ErrorDialogFragment Listener Methods


    public void onOkErrorDialog() {
        Log.d(TAG, "onOkErrorDialog");

        hideErrorDialog();
    }

    // Override VHSApi Listener Methods


    public void onGetVersionComplete(HttpResponse clientResponse, org.apache.http.HttpResponse httpsResponse) {
        Log.d(TAG, "onGetVersionComplete");

        String version = null;


        // A reply can come back in either of two forms, the app's own HttpResponse or an Apache
        // HttpResponse. The first one present with status 200 is used, and a body without a
        // "version" key leaves version null.
        if ((clientResponse != null) && (clientResponse.getStatus() == 200)) {
            try {
                version = (new JSONObject(clientResponse.getBodyAsString())).getString("version");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ((httpsResponse != null) && (httpsResponse.getStatusLine().getStatusCode() == 200)) {
            try {
                version = (new JSONObject(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()))).getString("version");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All three version flags are cleared first, so flags from a server used earlier do not
        // carry over to this one.
        DataController.getInstance(getApplicationContext()).setServerVersionTwo(false);
        DataController.getInstance(getApplicationContext()).setServerVersionTwoTen(false);
        DataController.getInstance(getApplicationContext()).setServerVersionTwoTwenty(false);

        if (version != null) {
            // Version string is expected as "major.minor..."
            char major = version.charAt(0);
            char minor = version.charAt(2);
            Log.i(TAG, "Major " + major);
            Log.i(TAG, "Minor " + minor);


            // The version is compared character by character. For example, "2.10" gives major '2'
            // and minor '1', which sets Two and TwoTen. "2.20" gives minor '2', which sets
            // TwoTwenty. Any minor digit from '2' up also sets TwoTwenty, and the minor flags are
            // set only for a major from '2' up.
            if (major >= '2') {
                DataController.getInstance(getApplicationContext()).setServerVersionTwo(true);
            }
            // Example: "2.0" sets only Two; "2.1" also sets TwoTen; "2.5" sets TwoTwenty; "1.9"
            // sets none of them.
            if (major >= '2' && minor >= '1') {
                if (minor >= '2') {
                    DataController.getInstance(getApplicationContext()).setServerVersionTwoTwenty(true);
                } else {
                    DataController.getInstance(getApplicationContext()).setServerVersionTwoTen(true);
                }
            }

            // The login request format follows the version two flag just computed.
            mVHSApi.login(mAccount.getUserName(), mAccount.getPassword(), DataController.getInstance(getApplicationContext()).isServerVersionTwo());
        } else {
            // No usable version means an old server: it is flagged as such and login uses the
            // format for servers below version two.
            DataController.getInstance(getApplicationContext()).setOldServerWithNoVersion(true);
            mVHSApi.login(mAccount.getUserName(), mAccount.getPassword(), false);

        }


    }


    public void onLoginComplete(HttpResponse clientResponse, org.apache.http.HttpResponse httpsResponse) {
        Log.d(TAG, "onLoginComplete");

        String sessionName = null;
        String sessionId = null;


        if ((clientResponse != null) && (clientResponse.getStatus() == 200)) {
            try {
                JSONObject jsonSessionData = (new JSONObject(clientResponse.getBodyAsString())).getJSONObject("session");
                // Version two servers name the session fields "name" and "id"; older servers use
                // "SESSION_NAME" and "SESSION_ID".
                if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
                    sessionName = jsonSessionData.getString("name");
                } else {
                    sessionName = jsonSessionData.getString("SESSION_NAME");
                }
                if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
                    sessionId = jsonSessionData.getString("id");
                } else {
                    sessionId = jsonSessionData.getString("SESSION_ID");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ((httpsResponse != null) && (httpsResponse.getStatusLine().getStatusCode() == 200)) {
            try {
                JSONObject jsonSessionData = (new JSONObject(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()))).getJSONObject("session");
                if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
                    sessionName = jsonSessionData.getString("name");
                } else {
                    sessionName = jsonSessionData.getString("SESSION_NAME");
                }
                if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
                    sessionId = jsonSessionData.getString("id");
                } else {
                    sessionId = jsonSessionData.getString("SESSION_ID");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The two parts are joined as name=value; for example, name "sess" and id "abc" give
        // "sess=abc". It is stored so later getCapabilities and getSources calls can reuse it.
        String session = String.format("%s=%s", sessionName, sessionId);
        DataController.getInstance(getApplicationContext()).setSessionId(session);
        mVHSApi.listDevices(session, DataController.getInstance(getApplicationContext()).isServerVersionTwo());


    }


    public void onListDevicesComplete(HttpResponse clientResponse, org.apache.http.HttpResponse httpsResponse) {
        Log.d(TAG, "onListDevicesComplete");


        // The body is parsed off the main thread, and the result comes back through
        // onParseDevicesComplete or onParseDevicesError.
        if ((clientResponse != null) && (clientResponse.getStatus() == 200)) {
            startParseDevicesAsyncTask(clientResponse.getBodyAsString());
        } else if ((httpsResponse != null) && (httpsResponse.getStatusLine().getStatusCode() == 200)) {
            try {
                startParseDevicesAsyncTask(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()));
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while reading the Apache response body is reported through
                // onRequestFailed, which hides the progress dialog and shows an error.
                onRequestFailed("List Devices", "Request Failed: " + e.getMessage());
            }
        }
    }

    // Override ParseDevicesAsyncTask Listener Methods


    public void onParseDevicesComplete() {
        Log.d(TAG, "onParseDevicesComplete");

        // Cancelling is posted, so it runs only after this callback has returned.
        cancelParseDevicesAsyncTask();

        // Only version two servers are asked for capabilities; older servers go straight to the
        // device list with the devices parsed so far.
        if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
            mVHSApi.getCapabilities(DataController.getInstance(getApplicationContext()).getSessionId());
        } else {
            startDeviceListActivity();
        }


    }


    public void onParseDevicesError(String title, String msg) {
        Log.d(TAG, "onParseDevicesError");

        cancelParseDevicesAsyncTask();
        hideProgressDialog();
        showErrorDialog(title, msg);
    }


    public void onGetCapabilitiesComplete(HttpResponse clientResponse, org.apache.http.HttpResponse httpsResponse) {
        Log.d(TAG, "onGetCapabilitiesComplete");


        if ((clientResponse != null) && (clientResponse.getStatus() == 200)) {
            startParseCapabilitiesAsyncTask(clientResponse.getBodyAsString());
        } else if ((httpsResponse != null) && (httpsResponse.getStatusLine().getStatusCode() == 200)) {
            try {
                startParseCapabilitiesAsyncTask(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()));
            } catch (Exception e) {
                e.printStackTrace();
                onRequestFailed("Get Capabilities", "Request Failed: " + e.getMessage());
            }
        }


    }

    // Override ParseCapabilitiesAsyncTask Listener Methods


    public void onParseCapabilitiesComplete() {
        Log.d(TAG, "onParseCapabilitiesComplete");


        // As above, the cancel runs later, so the loop below is unaffected by it.
        cancelParseCapabilitiesAsyncTask();

        StringBuilder encoders = new StringBuilder();
        boolean foundEncoders = false;

        // A device whose capabilities are null counts as having zero sources. Only devices with
        // more than one source are added to the query.
        for (int v = 0; v < DataController.getInstance(getApplicationContext()).getDevices().size(); v++) {

            Device vidDev = DataController.getInstance(getApplicationContext()).getDeviceAtIndex(v);

            int numberOfSources = 0;
            if (vidDev.getCapabilities() != null) {
                numberOfSources = vidDev.getCapabilities().getNumberOfSources();
            }

            // Example: devices 1234 with four sources and 456 with one source give the string
            // "&deviceid[]=1234", so only 1234 is asked for its sources.
            if (numberOfSources > 1) {
                // Forms a URL parameter like &deviceid[]=1234&deviceid[]=456&deviceid[]=789

                encoders.append("&deviceid[]=" + vidDev.getId());
                foundEncoders = true;
            }
        }
        // The progress dialog is hidden here in both branches, before the sources request is sent.
        hideProgressDialog();

        if (foundEncoders) {
            mVHSApi.getSources(encoders.toString(), DataController.getInstance(getApplicationContext()).getSessionId());
        } else {
            startDeviceListActivity();
        }

    }


    public void onParseCapabilitiesError(String title, String msg) {
        Log.d(TAG, "onParseCapabilitiesError");


        cancelParseCapabilitiesAsyncTask();
        hideProgressDialog();
        showErrorDialog(title, msg);

    }

    public void onGetSourcesComplete(HttpResponse clientResponse, org.apache.http.HttpResponse httpsResponse) {
        Log.d(TAG, "onGetSourcesComplete");


        // Same two-form reply handling as the other requests; the parsed sources come back through
        // onParseSourcesComplete or onParseSourcesError.
        if ((clientResponse != null) && (clientResponse.getStatus() == 200)) {
            startParseSourcesAsyncTask(clientResponse.getBodyAsString());
        } else if ((httpsResponse != null) && (httpsResponse.getStatusLine().getStatusCode() == 200)) {
            try {
                startParseSourcesAsyncTask(MyHttpsClient.getBodyAsString(httpsResponse.getEntity().getContent()));
            } catch (Exception e) {
                e.printStackTrace();
                onRequestFailed("Get Sources", "Request Failed: " + e.getMessage());
            }
        }

    }

    // Override ParseSourcesAsyncTask Listener Methods


    public void onParseSourcesComplete() {
        cancelParseSourcesAsyncTask();


        // Collects one copy of a device for each enabled encoder channel, across all devices.
        ArrayList<Device> clonedDevices = new ArrayList<Device>();
        String lastDeviceName = null;

        for (int v = 0; v < DataController.getInstance(getApplicationContext()).getDevices().size(); v++) {

            Device vidDev = DataController.getInstance(getApplicationContext()).getDeviceAtIndex(v);
            // Holds the name of the last device the loop visits, whether or not that device has
            // sources.
            lastDeviceName = vidDev.getName();
            Sources src = vidDev.getSources();


            if (src != null) {
                Log.d(TAG, "device sources not null");

                // A device with sources but an empty state array adds no copies.
                boolean[] encoderChannelStates = vidDev.getSources().getVideoEncoderStates();
                if (encoderChannelStates.length > 0) {
                    int sourceCounter = 0;

                    // Clone the device once per enabled encoder channel (channels numbered from 1)
                    for (int i = 1; i <= encoderChannelStates.length; i++) {

                        // The array index starts at 0 and the channel number at 1, so
                        // sourceCounter is always i - 1. For example, states {true, false, true}
                        // give copies with source numbers "1" and "3".
                        if (encoderChannelStates[sourceCounter]) {
                            String sourceNum = String.valueOf(i);

                            Device clonedVidDev = vidDev.clone(vidDev, sourceNum);

                            clonedDevices.add(clonedVidDev);
                        }
                        sourceCounter++;
                    }
                }
            }
        }


        // Only when there are two or more copies: the entry under the last visited device's name
        // is removed and every copy is added. With zero or one copy the device collection is left
        // unchanged.
        if (clonedDevices.size() > 1) {
            DataController.getInstance(getApplicationContext()).getDevices().remove(lastDeviceName);

            for (Device d : clonedDevices) {
                DataController.getInstance(getApplicationContext()).addDevice(d);
            }
        }

        // This path hides the progress dialog a second time after onParseCapabilitiesComplete did;
        // hideProgressDialog does nothing when no dialog is found.
        hideProgressDialog();
        startDeviceListActivity();
    }


    public void onParseSourcesError(String title, String msg) {
        Log.d(TAG, "onParseSourcesError");


        cancelParseSourcesAsyncTask();
        hideProgressDialog();
        showErrorDialog(title, msg);
    }


    public void onRequestFailed(String title, String msg) {
        Log.d(TAG, "onRequestFailed");


        // Shared error path for failures while reading response bodies.
        hideProgressDialog();
        showErrorDialog(title, msg);
    }


    // Start Account List Methods


    private void setAccountListFragmentAdapter() {
        Log.d(TAG, "setAccountListFragmentAdapter");

        // Accounts are loaded before the adapter is set, so the fragment reads the current data.
        DataController.getInstance(getApplicationContext()).loadAccounts();
        mAccountListFragment.setListAdapter();

    }


    private void startDeviceListActivity() {
        Log.d(TAG, "startDeviceListActivity");

        // The account is read again from the stored index rather than taken from mAccount.
        mAccount = DataController.getInstance(getApplicationContext()).getAccountAtIndex(mAccountIndex);
        String providerName = mAccount.getProvider();
        Provider provider = DataController.getInstance(getApplicationContext()).getAvhsProviderForKey(providerName);
        String host;
        String port;
        boolean ssl;

        // Same rule as in onAccountListItemClick: a user-defined provider always uses port "80".
        if (provider == null) {
            MyProvider myProvider = DataController.getInstance(getApplicationContext()).getMyProviderForKey(providerName);
            host = myProvider.getHost();
            port = "80";
            ssl = myProvider.isSecure();
        } else {
            host = provider.getHost();
            port = provider.getPort();
            ssl = provider.isSecure();
        }

        // The connection details are stored in the DataController singleton rather than put into
        // the intent, which carries no extras.
        DataController.getInstance(getApplicationContext()).setHost(host);
        DataController.getInstance(getApplicationContext()).setPort(port);
        DataController.getInstance(getApplicationContext()).setUserName(mAccount.getUserName());
        DataController.getInstance(getApplicationContext()).setPassword(mAccount.getPassword());
        DataController.getInstance(getApplicationContext()).setSsl(ssl);

        Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
        startActivity(intent);
    }
    // End Account List Methods


    // Start ParseDevicesAsyncTask Methods


    private void startParseDevicesAsyncTask(String jsonData) {
        Log.d(TAG, "startParseDevicesAsyncTask");


        // A new task is created for each parse, because an AsyncTask instance can be executed only
        // once.
        mParseDevicesAsyncTask = new ParseDevicesAsyncTask(this);
        mParseDevicesAsyncTask.execute(jsonData);
    }


    private void cancelParseDevicesAsyncTask() {
        Log.d(TAG, "cancelParseDevicesAsyncTask");


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check covers the case where no task was started. The status check means
                // a task that is pending or already finished is left alone.
                if ((mParseDevicesAsyncTask != null) && (mParseDevicesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    mParseDevicesAsyncTask.cancel(true);
                }
            }
        });
    }

    // End ParseDevicesAsyncTask Methods

    // Start ParseSourcesAsyncTask Methods


    private void startParseSourcesAsyncTask(String jsonData) {
        Log.d(TAG, "startParseSourcesAsyncTask");


        // A fresh task each time, for the same reason as the device parse task.
        mParseSourcesAsyncTask = new ParseSourcesAsyncTask(this);
        mParseSourcesAsyncTask.execute(jsonData);
    }


    private void cancelParseSourcesAsyncTask() {
        Log.d(TAG, "cancelParseSourcesAsyncTask");


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same checks as the device task: only a running task is cancelled.
                if ((mParseSourcesAsyncTask != null) && (mParseSourcesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    mParseSourcesAsyncTask.cancel(true);
                }
            }
        });
    }

    // End ParseSourcesAsyncTask Methods
    // Start ParseCapabilitiesAsyncTask Methods


    private void startParseCapabilitiesAsyncTask(String jsonData) {
        Log.d(TAG, "startParseCapabilitiesAsyncTask");

        // A fresh task each time, for the same reason as the other parse tasks.
        mParseCapabilitiesAsyncTask = new ParseCapabilitiesAsyncTask(this);
        mParseCapabilitiesAsyncTask.execute(jsonData);
    }


    private void cancelParseCapabilitiesAsyncTask() {
        Log.d(TAG, "cancelParseCapabilitiesAsyncTask");


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same checks again: only a running task is cancelled.
                if ((mParseCapabilitiesAsyncTask != null) && (mParseCapabilitiesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    mParseCapabilitiesAsyncTask.cancel(true);
                }
            }
        });
    }

    // End ParseCapabilitiesAsyncTask Methods


    // Start Dialog Methods

    // Start ProgressDialog Methods


    private void showProgressDialog(String msg) {
        Log.d(TAG, "showProgressDialog");


        // Any earlier dialog with the same tag is removed in the same transaction that shows the
        // new one, so this path leaves at most one progress dialog. DialogFragment.show commits
        // the transaction.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
        if (frag != null) {
            ft.remove(frag);
        }
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(msg);
        progressDialog.show(ft, "progressDialog");
    }


    private void hideProgressDialog() {
        Log.d(TAG, "hideProgressDialog");


        // The removal is posted, so the tag lookup happens when the runnable runs, not when hide
        // is called. A dialog shown just before this call is therefore still found.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
                if (frag != null) {
                    ft.remove(frag).commit();
                }
            }
        });
    }

    // End ProgressDialog Methods
    // Start ErrorDialog Methods


    private void showErrorDialog(String title, String msg) {
        Log.d(TAG, "showErrorDialog");


        // Same replace-by-tag pattern as the progress dialog, using the "errorDialog" tag.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
        if (frag != null) {
            ft.remove(frag);
        }
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(title, msg);
        errorDialog.show(ft, "errorDialog");
    }


    private void hideErrorDialog() {
        Log.d(TAG, "hideErrorDialog");


        // Posted like the progress dialog removal; it commits only when a fragment with the tag
        // exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
                if (frag != null) {
                    ft.remove(frag).commit();
                }
            }
        });
    }

    // End ErrorDialog Methods
    // Start AlertDialog Methods


    private void showAlertDialog(String title, String msg, String positiveButton, String negativeButton) {
        Log.d(TAG, "showAlertDialog");


        // Same replace-by-tag pattern, using the "alertDialog" tag for the delete confirmation.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
        if (prev != null) {
            ft.remove(prev);
        }

        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(title, msg, positiveButton, negativeButton);
        alertDialog.show(ft, "alertDialog");
    }


    private void hideAlertDialog() {
        Log.d(TAG, "hideAlertDialog");

        // Posted removal, called from both alert buttons before any other work they do.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
                if (prev != null) {
                    ft.remove(prev).commit();
                }
            }
        });
    }

    // End AlertDialog Methods

    // End Dialog Methods

}
