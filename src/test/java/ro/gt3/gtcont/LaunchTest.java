/*
 * Checks that launching the app without a signed-in user ends on LoginActivity, whose pin, user
 * and password fields are MaterialEditText views and whose visible text includes "Autentificare".
 */
package ro.gt3.gtcont;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {
    @Test
    public void userNotLoggedInReachesTheLoginScreen() {
        LoginActivity login = launchToLogin();
        assertTrue(login.findViewById(R.id.pin) instanceof MaterialEditText);
        assertTrue(login.findViewById(R.id.user) instanceof MaterialEditText);
        assertTrue(login.findViewById(R.id.password) instanceof MaterialEditText);
        assertTrue(screenText(login.getWindow().getDecorView()).contains("Autentificare"));
    }
}
