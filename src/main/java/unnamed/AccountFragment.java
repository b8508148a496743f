/*
 * Drives the account drawer: a list whose rows open video lists, playlists or subscriptions as
 * child pages inside the rootAccountFragment container, or start sign-in and logout. Rows 0 to 4
 * require AppPreferences.isConnected(); without it a dialog offers sign-in by broadcast. Logout
 * revokes the stored access token on a background thread, clears cookies and preferences, and
 * broadcasts a logout action that this same fragment receives to redraw its list.
 * popInnerPageOrPassBack lets the host route the back key through visible child pages before
 * falling back to its own handling.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltator.tools.allmusicvideo.R;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Account drawer root screen for profile and subscription navigation.
 */
@SuppressLint("NewApi")
public class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Source of the connected flag, the access token read at logout and the clearAll that wipes
     * them.
     */
    private AppPreferences settings;

    private ListView accountList;
    private AccountDrawerAdapter accountAdapter;
    /**
     * Adds child pages to the rootAccountFragment container with back-stack entries, and pops them
     * again in popInnerPageOrPassBack.
     */
    private FragmentTransactionHelper navigator;
    private VideoListFragment videoListFragment;
    private PlaylistsFragment playlistsFragment;
    /**
     * Each field keeps the last child pushed; popInnerPageOrPassBack checks their visibility.
     */
    private SubscriptionListFragment subscriptionsFragment;

    /**
     * Initializes controllers, list state, and broadcast registration.
     */
    @Override
    protected void setupViews(View v) {
        navigator = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);
        settings = new AppPreferences(activity);
        accountList = (ListView) v.findViewById(R.id.listviewAccount);
        accountList.setOnItemClickListener(this);
        accountAdapter = new AccountDrawerAdapter(activity);
        accountList.setAdapter(accountAdapter);
        // The adapter must already be set, since the refresh only notifies accountAdapter;
        // receivers are registered last so any broadcast they catch finds the adapter ready.
        refreshAccountList();
        registerReceivers();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_fragment;
    }

    /**
     * Handles drawer category clicks and logout action.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's text; only rows 0 to 2 use it, as the category name passed to
        // loadCategory.
        String category = accountAdapter.getItem(position).toString();
        // Positions 0 to 2 open a VideoListFragment, 3 playlists, 4 subscriptions and 5 sign-in or
        // logout; any other position does nothing.
        switch (position) {
            case 0:
                if (!settings.isConnected()) {
                    showSignInDialog();
                } else {
                    // Each open replaces the stored reference, so only the latest video list is
                    // tracked for back handling.
                    videoListFragment = new VideoListFragment();
                    navigator.addFragment(videoListFragment, true);
                    videoListFragment.loadCategory(category, 0);
                }
                break;
            case 1:
                if (!settings.isConnected()) {
                    showSignInDialog();
                } else {
                    videoListFragment = new VideoListFragment();
                    navigator.addFragment(videoListFragment, true);
                    videoListFragment.loadCategory(category, 0);
                }
                break;
            case 2:
                if (!settings.isConnected()) {
                    showSignInDialog();
                } else {
                    videoListFragment = new VideoListFragment();
                    navigator.addFragment(videoListFragment, true);
                    videoListFragment.loadCategory(category, 0);
                }
                break;
            case 3:
                if (!settings.isConnected()) {
                    showSignInDialog();
                } else {
                    playlistsFragment = new PlaylistsFragment();
                    navigator.addFragment(playlistsFragment, true);
                }
                break;
            case 4:
                if (!settings.isConnected()) {
                    showSignInDialog();
                } else {
                    subscriptionsFragment = new SubscriptionListFragment();
                    navigator.addFragment(subscriptionsFragment, true);
                }
                break;
            case 5:
                // Row 5 skips the dialog when disconnected and sends the same sign-in broadcast
                // that the dialog's Yes button sends.
                if (!settings.isConnected()) {
                    activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
                } else {
                    showLogoutDialog();

                }
                break;
        }
    }

    /**
     * Shows a cancelable prompt; Yes broadcasts the sign-in action and No only cancels the dialog.
     */
    public void showSignInDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Notification").setMessage("Please sign in google account!").setCancelable(true)
                .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AccountFragment.this.activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Confirm logout").setMessage(activity.getResources().getString(R.string.log_out)).setCancelable(true)
                .setPositiveButton(activity.getResources().getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Swapping these two calls would let clearAll run before the token for the
                        // revoke request is read.
                        revokeAndClearCookies();
                        finishLogout();
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void revokeAndClearCookies() {
        // Older platform versions need the sync manager instance created before CookieManager is
        // used.
        CookieSyncManager.createInstance(activity);
        final CookieManager cookieManager = CookieManager.getInstance();
        // Read here, before finishLogout clears the preferences.
        final String token = settings.getAccessToken();
        // The network call runs off the main thread, where Android disallows network access; the
        // dialog closes without waiting for the revoke.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost("https://accounts.google.com/o/oauth2/revoke?token=" + token);
                    client.execute(post);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Outside the try, so cookies are removed whether or not the revoke request
                // succeeded.
                cookieManager.removeAllCookie();
            }
        }).start();
    }

    /**
     * Runs on the UI thread right after the revoke thread starts; its logout broadcast reaches
     * accountReceiver, which refreshes this list.
     */
    private void finishLogout() {
        settings.setConnected(false);
        settings.clearAll();
        activity.sendBroadcast(new Intent("action.fixbug.logout.account"));
    }

    /**
     * Both actions lead to the same list refresh; the logout action is the one finishLogout sends.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.set.data.list.manager");
        filter.addAction("action.fixbug.logout.account");
        AppUtils.registerAppReceiver(activity, accountReceiver, filter);
    }

    /**
     * Only notifies the ListView to redraw from the adapter; no data is fetched here.
     */
    protected void refreshAccountList() {
        accountAdapter.notifyDataSetChanged();
    }

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.fixbug.set.data.list.manager".equals(action)) {
                refreshAccountList();
            } else if ("action.fixbug.logout.account".equals(action)) {
                refreshAccountList();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example when setupViews did not run; the catch lets destruction
        // continue.
        try {
            activity.unregisterReceiver(accountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /**
     * Handles internal back navigation first, then app-level back fallback.
     */
    public boolean popInnerPageOrPassBack() {
        // Returns false when back was handled inside this screen, and true when no child page is
        // visible and the caller should handle it.
        boolean hasHandled = false;
        if (videoListFragment != null && videoListFragment.isVisible() || playlistsFragment != null && playlistsFragment.isVisible()
                || subscriptionsFragment != null && subscriptionsFragment.isVisible()) {
            hasHandled = true;
            // A visible child decides whether this screen may pop its back stack.
            if (playlistsFragment != null && playlistsFragment.isVisible()) {
                // A child returning false has handled back itself, so this screen returns without
                // popping its own stack.
                if (!playlistsFragment.popInnerPageOrPassBack()) {
                    return false;
                }
            }

            if (subscriptionsFragment != null && subscriptionsFragment.isVisible()) {
                if (!subscriptionsFragment.popInnerPageOrPassBack()) {
                    return false;
                }
            }

            // Reached for a visible video list, or for a playlists or subscriptions page whose own
            // check returned true; example: a visible subscriptions page returning true is popped
            // here and this method returns false.
            navigator.popBackStack();
        }
        return !hasHandled;
    }

}
