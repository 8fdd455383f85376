/*
 * Checks that UserSession survives a round trip through the default preferences. restart() nulls
 * the static instance and then runs init and load, so every value must come back from storage. The
 * test stores account data, bonuses, a card, the promo flag and an email, then restarts and checks
 * them. Finally clear and save are followed by another restart, which must leave the session
 * logged out with client_id 0.
 */
package ru.calbeto.maximaclient.app;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    static UserSession restart(Application app, SharedPreferences prefs) {
        // Clearing the static field forces getInstance to build a new object, which stands in for
        // a process restart.
        UserSession.instance = null;
        UserSession.getInstance().init(app);
        UserSession.getInstance().load(app, prefs);
        return UserSession.getInstance();
    }

    @Test
    public void sessionIsSavedRestoredAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        UserSession session = restart(app, prefs);
        assertFalse(session.isLoggedIn());

        // as the service stores an account reply
        session.setUserData(77L, 12, "uid-1", "+79990001122", "REF", "Анна", "Ли", "");
        session.setBonuses(1, 150, 2, 3);
        session.setCardId("card-9");
        session.setPromoAvailable(true);
        session.save(app, prefs);
        assertFalse(session.bonusesChanged(1, 150, 2, 3));
        // bonusesChanged reports true only when the values differ from those held; here the second
        // value goes from 150 to 90.
        assertTrue(session.bonusesChanged(1, 90, 2, 3));
        session.setEmail("a@example.org", Boolean.TRUE);

        session = restart(app, prefs);
        assertTrue(session.isLoggedIn());
        assertEquals("uid-1", session.getUid());
        assertEquals(77L, session.getHash());
        assertEquals("+79990001122", session.getPhone());
        assertEquals("Анна", session.getName());
        // The 90 passed to bonusesChanged and the email set after save() both survive the restart,
        // so both calls must store their values without a further save().
        assertEquals(90, session.getBonusBalance());
        assertEquals("card-9", session.getCardId());
        assertEquals("a@example.org", session.getEmail());
        assertTrue(session.isPromoAvailable());
        // the activity and the service read the client id straight from the preferences
        assertEquals(12, prefs.getInt("client_id", 0));

        session.clear();
        session.save();
        session = restart(app, prefs);
        assertFalse(session.isLoggedIn());
        // A default of -1 shows that client_id was written as 0 rather than removed.
        assertEquals(0, prefs.getInt("client_id", -1));
    }
}
