/*
 * Holds whether the user is logged in, in one lazily created instance. The first call to
 * getInstance builds it, and every later call returns that same object.
 */
package ro.gt3.gtcont;

public class OPTIONS {

    private static OPTIONS instance = null;

    private boolean isLogged = false;

    public boolean isLogged() {
        return isLogged;
    }

    public void setLogged(boolean _isLogged) {
        isLogged = _isLogged;
    }

    private OPTIONS() {
        setDefaults();
    }

    public static OPTIONS getInstance() {
        if (instance == null) {
            instance = new OPTIONS();
        }

        return instance;
    }

    private void setDefaults() {
        isLogged = false;
    }

}
