/*
 * Drives the account library end to end against local HTTP account and association services. It
 * creates a user, logs in, reads the profile back, and adds and lists an app association. It then
 * checks how a refusal by the service, an HTTP error status and an absolute-URL redirect reach the
 * caller. One AccountService record is compared with what the library returns, and StandInCloud
 * scripts the next answer to a request method and path pattern.
 */
package com.motorola.blur.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.standin.AccountService;
import com.motorola.standin.StandInCloud;

import org.apache.http.HttpHost;
import com.motorola.standin.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The account library's API against the stand-in account and association services. */
@RunWith(PhoneRunner.class)
public class MotorolaAccountFactoryTest {

    @Test
    public void callsReachTheServicesAndReturnTheirData() throws Exception {
        AccountService service = AccountService.get();
        // Both managers talk to the local server on its fixed port and share this host.
        HttpHost host = new HttpHost("localhost", StandInCloud.PORT);
        AccountManager accounts = MotorolaAccountFactory.getAccountManager("notes", host);
        AssociationManager associations = MotorolaAccountFactory.getAssociationManager("notes", host);
        // The login is made unique per run, so the first createUser does not clash with a user
        // left by an earlier run.
        String login = "lib" + System.nanoTime() + "@example.com";
        MotoAccount.UserInfo user = MotoAccount.UserInfo.newBuilder().setLogin(login).setPassword("pw1")
                .setProfile(MotoAccount.UserProfile.newBuilder().setUserName("Lee").build()).build();

        MotoAccount.SessionData made = accounts.createUser(user);
        // The id the library reports must be the one the service stored for that login.
        assertEquals(service.find(login).userId, made.getUserId());
        MotoAccount.SessionData session = accounts.loginUser(user);
        assertEquals(made.getUserId(), session.getUserId());
        MotoAccount.UserInfo got = accounts.getUserByUserId(session.getUserId(), session.getAuthToken());
        assertEquals("Lee", got.getProfile().getUserName());

        associations.addAssociation(session.getUserId(), session.getAuthToken(), MotoAccount.Association.newBuilder()
                .setAppInfo(MotoAccount.AppInfo.newBuilder().setAppId("notes").setAppData("d1").build()).build());
        List<MotoAccount.Association> list = associations.getAssociationsByUser(session.getUserId(), session.getAuthToken());
        assertEquals(1, list.size());
        assertEquals("d1", list.get(0).getAppInfo().getAppData());

        // the server's error, and an error status
        try {
            // The same login a second time is refused by the service, and the library turns that
            // answer into an AccountException carrying 180.
            accounts.createUser(user);
            fail();
        } catch (AccountException e) {
            assertEquals(180, e.getErrorCode());
        }
        // Only the next login answers 503 with an empty JSON body; the library reports that status
        // as 480.
        StandInCloud.get().failNext("POST", ".*/login", 503, "{}");
        try {
            accounts.loginUser(user);
            fail();
        } catch (AccountException e) {
            assertEquals(480, e.getErrorCode());
        }
        // a redirect to the whole URL of the service
        String loginPath = StandInCloud.get().last(AccountService.ACCOUNT_PATH + "login").path;
        StandInCloud.get().redirectNext("POST", ".*/login", "https://localhost:" + StandInCloud.PORT + loginPath);
        assertEquals(made.getUserId(), accounts.loginUser(user).getUserId());
    }
}
