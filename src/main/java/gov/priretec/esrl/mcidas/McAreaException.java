package gov.priretec.esrl.mcidas;

/**
 * Class for creating error related exceptions
 */
public class McAreaException extends Exception {
    public McAreaException() {
        super();
    }

    /**
     * The message is what main logs before exiting with -1.
     */
    public McAreaException(String m) {
        super(m);
    }
}
