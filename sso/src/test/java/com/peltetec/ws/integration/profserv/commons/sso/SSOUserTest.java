/*
 * Checks how SSOUser.getUser maps an identity from the identity provider onto a host user. An
 * existing user is matched by user name or by SSO id and updated from the identity; otherwise a
 * new user is created. An identity with a missing field is refused. Each lookup runs in the host
 * context on a fresh store.
 */
package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.user.WSUser;
import host.Store;
import org.junit.Before;
import org.junit.Test;
import testsupport.SSOTestHost;

import static org.junit.Assert.*;

/** J82: SSOUser.getUser/update: the host user of an SSO identity. */
public class SSOUserTest {
    private Store store;

    @Before
    public void fresh() throws Exception { store = SSOTestHost.fresh(); }

    private WSUser user(SSOUser sso) { return SSOTestHost.asHost(sso::getUser); }

    @Test
    public void j82_userFoundByNameOrSsoIdElseCreated_andUpdated() {
        WSUser translator = Store.byName(store.users, "translator");
        // The existing "translator" is matched by name even though it has no SSO id yet. It takes
        // the identity's names, email and type, and gets isSSO and ssoId set.
        WSUser found = user(new SSOUser("idp-7", "translator", "tom@example.org", "Thomas", "Trans", "Administrator"));
        assertSame(translator, found);
        assertEquals("Thomas Trans tom@example.org Administrator true idp-7", found.getFirstName() + " " + found.getLastName()
                + " " + found.getEmail() + " " + found.getUserType().getName() + " " + found.getAttribute("isSSO") + " "
                + found.getAttribute("ssoId"));
        // SSO users log in with a one-time token: their stored passwords are random, not one text for all
        String password = ((WSUserImp) found).getUser().getPassword();
        assertNotEquals("Please login via SSO", password);

        int before = store.users.size();
        WSUser created = user(new SSOUser("idp-9", "nina", "nina@example.org", "Nina", "New", "Translator"));
        assertEquals(before + 1, store.users.size());
        assertEquals("nina Translator true", created.getUserName() + " " + created.getUserType().getName() + " " + created.getAttribute("isSSO"));
        // Each created SSO user gets its own stored password, so two SSO users never share one
        // here.
        assertNotEquals(password, ((WSUserImp) created).getUser().getPassword());
        // renamed at the identity provider: still the same user, found by its SSO id
        assertSame(created, user(new SSOUser("idp-9", "nina.new", "nina@example.org", "Nina", "Neu", "Translator")));
        assertEquals("Neu", created.getLastName());
        assertEquals(before + 1, store.users.size());
    }

    @Test
    public void j82_incompleteIdentityIsRefused() {
        try {
            // A null first name makes getUser throw IllegalArgumentException instead of creating
            // or updating a user.
            user(new SSOUser("idp-3", "ann", "ann@example.org", null, "Lee", "Translator"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid SSO user!", e.getMessage());
        }
    }
}
