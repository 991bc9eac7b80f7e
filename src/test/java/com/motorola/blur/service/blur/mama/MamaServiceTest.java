/*
 * Exercises MamaService's account requests, made through UserAccountSetupWSClient and through raw
 * intents, against AccountService. Each request runs inside ask, which listens for the matching
 * ".resp" broadcast, runs the phone until one answer arrives and returns that answer. Outcomes are
 * read from the status codes (0 on success, particular numbers for particular refusals) and from
 * AccountService's records. They are also read from the AccountManager account of type TYPE and
 * its user data. A receiver set up at boot records the account added, updated and removed
 * broadcasts in told.
 */
package com.motorola.blur.service.blur.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClient;
import com.motorola.blur.service.blur.association.AssociationConstants;
import com.motorola.blur.service.blur.association.UserAssociationWS;
import com.motorola.standin.AccountService;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account requests MamaService answers, against the stand-in account service. */
@RunWith(PhoneRunner.class)
public class MamaServiceTest {
    private static final String TYPE = "com.motorola.blur.service.bsutils.motorola";
    /**
     * Prefix of account-setup extras; status also reads the association codes under ASSOC.
     */
    private static final String SETUP = "com.motorola.blur.service.blur.accountsetup.";
    /**
     * Prefix of the user-data keys that data reads from the phone account.
     */
    private static final String DATA = "com.motorola.blur.service.bsutils.MOTOID_";
    private static final String ASSOC = "com.motorola.blur.service.blur.association.";

    private Phone phone;
    private AccountService service;
    private UserAccountSetupWSClient client;
    /**
     * Actions of account broadcasts in arrival order; tests clear it before the step they check.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void boot() throws Exception {
        phone = new Phone();
        // The service is taken before boot.
        service = AccountService.get();
        phone.boot();
        // The client is made after boot, on the app's context.
        client = new UserAccountSetupWSClient(phone.app) {};
        IntentFilter f = new IntentFilter("com.motorola.ccc.sso.action.ACCOUNT_ADDED");
        f.addAction("com.motorola.ccc.sso.action.ACCOUNT_UPDATED");
        f.addAction("com.motorola.ccc.sso.action.ACCOUNT_REMOVED");
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, f);
    }

    /** Runs the request and gives the response broadcast of the request's kind. */
    private Intent ask(String kind, Runnable request) {
        final List<Intent> got = new CopyOnWriteArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // For kind "accountsetup.newuser" this listens for
        // "com.motorola.blur.service.blur.accountsetup.newuser.resp". It is registered before the
        // request runs so that a fast answer is not missed.
        phone.app.registerReceiver(r, new IntentFilter("com.motorola.blur.service.blur." + kind + ".resp"));
        request.run();
        assertTrue("no answer to " + kind, phone.runUntil(() -> !got.isEmpty(), 20000));
        // Unregistering keeps later asks from collecting answers meant for them.
        phone.app.unregisterReceiver(r);
        return got.get(0);
    }

    private static int status(Intent resp) {
        // The account-setup code is used if present, then the association code, and -1 when
        // neither is present. An association answer, which has only the ASSOC key, thus gives its
        // own code.
        return resp.getIntExtra(SETUP + "statuscode", resp.getIntExtra(ASSOC + "statuscode", -1));
    }

    private AccountManager store() {
        return AccountManager.get(phone.app);
    }

    private Account account() {
        Account[] all = store().getAccountsByType(TYPE);
        // Exactly one phone account of the type must exist, or the assertion fails.
        assertEquals(1, all.length);
        return all[0];
    }

    private String data(String key) {
        return store().getUserData(account(), DATA + key);
    }

    private static String newLogin() {
        // nanoTime makes each login unique, so accounts left at the service by other tests never
        // collide.
        return "user" + System.nanoTime() + "@example.com";
    }

    /** A new account, made through the phone; its login. */
    private String signUp() {
        final String login = newLogin();
        // Sign-up must succeed with 0.
        assertEquals(0, status(ask("accountsetup.newuser", () -> client.newUser(login, "secret1", "Jane"))));
        return login;
    }

    @Test
    public void newAccountIsMadeAtTheServiceAndKeptOnThePhone() {
        final String login = newLogin();
        Intent resp = ask("accountsetup.newuser", () -> client.newUser(login, "secret1", "Jane"));

        assertEquals(0, status(resp));
        AccountService.Account made = service.find(login);
        assertEquals("Jane", made.userName);
        assertEquals(made.userId, resp.getStringExtra(SETUP + "userid"));
        assertEquals(login, account().name);
        assertEquals("secret1", store().getPassword(account()));
        assertEquals(made.userId, data("USER_ACCOUNT_ID"));
        assertEquals(resp.getStringExtra(SETUP + "usertoken"), data("USER_ACCOUNT_TOKEN"));
        assertEquals(StandInCloud.HOST, data("SERVER_HOSTNAME"));
        assertTrue(told.contains("com.motorola.ccc.sso.action.ACCOUNT_ADDED"));

        // the phone forgets it; the service still knows the login
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.MAMA_WIPE_ACCOUNT"));
        // Wiping removes the phone account.
        assertTrue(phone.runUntil(() -> store().getAccountsByType(TYPE).length == 0, 5000));
        // The service still holds the login, so signing up again with it is refused with 180.
        assertEquals(180, status(ask("accountsetup.newuser", () -> client.newUser(login, "secret1", "Jane"))));
    }

    @Test
    public void signInGivesANewSessionAndChecksThePassword() {
        final String login = signUp();
        String oldToken = data("USER_ACCOUNT_TOKEN");
        // Cleared so that only this sign-in's broadcasts are checked.
        told.clear();

        Intent resp = ask("accountsetup.newsession", () -> client.loginUser(login, "secret1", false));
        assertEquals(0, status(resp));
        assertEquals(service.find(login).userId, resp.getStringExtra(SETUP + "userid"));
        String token = resp.getStringExtra(SETUP + "usertoken");
        assertNotEquals(oldToken, token);
        assertEquals(token, data("USER_ACCOUNT_TOKEN"));
        assertTrue(told.contains("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));

        // A wrong password is answered 140.
        assertEquals(140, status(ask("accountsetup.newsession", () -> client.loginUser(login, "wrong", false))));
    }

    @Test
    public void accountRequestsReachTheServiceAndReportItsAnswer() {
        final String login = signUp();
        final String moved = newLogin();
        AccountService.Account a = service.find(login);

        assertEquals(0, status(ask("accountsetup.newlogin", () -> client.changeLogin(moved))));
        assertEquals(moved, a.login);
        assertEquals(moved, account().name);

        assertEquals(0, status(ask("accountsetup.newpasswd", () -> client.changePassword("secret1", "secret2"))));
        assertEquals("secret2", a.password);
        assertEquals("secret2", store().getPassword(account()));

        assertEquals(0, status(ask("accountsetup.forgotpasswd", () -> client.forgotPassword(moved))));
        // The last mail in the service's outbox goes to the new login.
        assertEquals(moved, service.outbox.get(service.outbox.size() - 1).to);

        final String uid = data("USER_ACCOUNT_ID");
        final String token = data("USER_ACCOUNT_TOKEN");
        assertEquals(0, status(ask("accountsetup.validatesession", () -> client.validateSession(uid, token))));
        // an expired session: the phone signs in again with what it keeps
        service.expireSessions(moved);
        // After the sessions expire, validation still answers 0 because the phone signs in again,
        // and the stored token changes.
        assertEquals(0, status(ask("accountsetup.validatesession", () -> client.validateSession(uid, token))));
        assertNotEquals(token, data("USER_ACCOUNT_TOKEN"));

        assertEquals(0, status(ask("accountsetup.restoredevice", () -> client.restoreDevice(uid))));
        assertEquals(1, a.restores.size());

        Intent resp = ask("accountsetup.getverifiedstatus", () -> client.getVerifiedStatus());
        assertEquals(0, status(resp));
        assertEquals("UNVERIFIED", resp.getStringExtra(SETUP + "verificationstatus"));

        assertEquals(0, status(ask("accountsetup.requestverifyemail", () -> client.requestVerificationEmail())));
        final String pin = a.pin;
        assertEquals("verification " + pin, service.outbox.get(service.outbox.size() - 1).kind);
        // A wrong pin is answered 680; the right pin then verifies the account.
        assertEquals(680, status(ask("accountsetup.verifyaccount", () -> client.verifyAccount("x" + pin))));
        assertEquals(0, status(ask("accountsetup.verifyaccount", () -> client.verifyAccount(pin))));
        assertEquals("VERIFIED", data("USER_VERIFIED_STATUS"));
        resp = ask("accountsetup.getverifiedstatus", () -> client.getVerifiedStatus());
        assertEquals("VERIFIED", resp.getStringExtra(SETUP + "verificationstatus"));

        // a verified account stays verified under a new login
        final String again = newLogin();
        // A new login keeps the VERIFIED status.
        assertEquals(0, status(ask("accountsetup.newlogin", () -> client.changeLogin(again))));
        assertEquals(again, account().name);
        assertEquals("VERIFIED", data("USER_VERIFIED_STATUS"));
    }

    private Intent association(AssociationConstants.Action action, String appId, String data) {
        // The request's own intent is sent, and the answer is read on "...association.resp".
        final Intent req = new UserAssociationWS.Request(action, appId, data).getIntent();
        return ask("association", () -> phone.send(req));
    }

    @Test
    public void associationsAreAddedReadAndDeleted() {
        String login = signUp();

        assertEquals(0, status(association(AssociationConstants.Action.ADD, "notes", "{\"folder\":7}")));
        Intent got = association(AssociationConstants.Action.GET, "notes", null);
        assertEquals(0, status(got));
        assertEquals("{\"folder\":7}", got.getStringExtra(ASSOC + "data"));
        assertEquals(2, service.find(login).associations.size()); // with the phone's own

        assertEquals(0, status(association(AssociationConstants.Action.DELETE, "notes", "{\"folder\":7}")));
        // After the delete, a GET answers with empty data.
        assertEquals("", association(AssociationConstants.Action.GET, "notes", null).getStringExtra(ASSOC + "data"));
    }

    @Test
    public void logOutRemovesTheDeviceAndThePhoneAccount() {
        String login = signUp();
        AccountService.Account a = service.find(login);
        assertEquals(1, a.associations.size()); // the device came with the new account
        told.clear();

        // Logout removes the device's association, deletes the phone account and announces
        // ACCOUNT_REMOVED.
        assertEquals(0, status(ask("accountsetup.logout", () -> client.logoutUser())));
        assertEquals(0, a.associations.size());
        assertEquals(0, store().getAccountsByType(TYPE).length);
        assertTrue(told.contains("com.motorola.ccc.sso.action.ACCOUNT_REMOVED"));
    }

    @Test
    public void requestsMissingWhatTheyNeedAreAnsweredWithInvalidParams() {
        final String login = newLogin();
        Intent noPassword = new Intent("com.motorola.blur.service.blur.accountsetup.newuser.req")
                .putExtra(SETUP + "login", login).putExtra(SETUP + "username", "Jane");
        // A new-user request without a password is answered 230.
        assertEquals(230, status(ask("accountsetup.newuser", () -> phone.send(noPassword))));
        // a token sign-in whose profile can't be read
        final Intent badProfile = new Intent("com.motorola.blur.service.blur.accountsetup.newsession.req")
                .putExtra(SETUP + "login", login).putExtra(SETUP + "usertoken", "t")
                .putExtra(SETUP + "provider", "google").putExtra(SETUP + "userprofile", new byte[] { 10, 5 });
        // An unreadable profile is answered 40, while an unknown provider is answered 230.
        assertEquals(40, status(ask("accountsetup.newsession", () -> phone.send(badProfile))));
        // a token sign-in with a provider the phone does not know
        final Intent badProvider = new Intent("com.motorola.blur.service.blur.accountsetup.newsession.req")
                .putExtra(SETUP + "login", login).putExtra(SETUP + "usertoken", "t").putExtra(SETUP + "provider", "myspace");
        assertEquals(230, status(ask("accountsetup.newsession", () -> phone.send(badProvider))));
        // an association request naming no action
        final Intent noAction = new Intent("com.motorola.blur.service.blur.association.req").putExtra(ASSOC + "appid", "notes");
        // An association request naming no action is answered 230.
        assertEquals(230, status(ask("association", () -> phone.send(noAction))));
        // None of these requests created an account at the service.
        assertNull(service.find(login));
    }

    @Test
    public void signingInAsAnotherUserIsRefused() throws Exception {
        String first = signUp();
        // The other account is made directly at the service, not through the phone.
        final String other = service.add(newLogin(), "secret9", "Bob").login;

        // Signing in as a different user while one is held is refused with 360, and the phone
        // keeps the first account.
        assertEquals(360, status(ask("accountsetup.newsession", () -> client.loginUser(other, "secret9", false))));
        assertEquals(first, account().name);
    }

    @Test
    public void aNewServerAddressMovesTheAccountThere() {
        String login = signUp();
        String uid = data("USER_ACCOUNT_ID");
        told.clear();

        String moved = "127.0.0.1:" + StandInCloud.PORT;
        BlurServiceMother.setConfigValue(Configuration.MOTOID_CLOUD.dbName(), moved, true);
        // Changing MOTOID_CLOUD makes the phone move the account and announce ACCOUNT_UPDATED. The
        // stored host changes, while the login and the user id stay as they were.
        assertTrue(phone.runUntil(() -> told.contains("com.motorola.ccc.sso.action.ACCOUNT_UPDATED"), 20000));
        assertEquals(moved, data("SERVER_HOSTNAME"));
        assertEquals(login, account().name);
        assertEquals(uid, data("USER_ACCOUNT_ID"));
    }
}
