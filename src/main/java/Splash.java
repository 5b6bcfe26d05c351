/**
 * The stadium set-up of the match loading sequence (GameCanvas loading step 18). Loading step 15
 * stages the first 9 kit bytes of each side (three RGB triples, home first) in kitColors; building a
 * Splash then builds the Scene whose crowd wears those colours. kitColors stays filled, so the
 * Scene can be rebuilt from it when the match view comes back from a menu.
 */
public final class Splash {
    /**
     * Bytes 0 to 8 are the home side's three RGB triples, and 9 to 17 the away side's.
     */
    public static final byte[] kitColors = new byte[18];

    public Splash() {
        // Built only for its effect on Scene's static state.
        new Scene();
    }
}
