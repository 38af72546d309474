/*
 * Checked exception whose constructors are package-private, so only this package creates it, with
 * or without a message.
 */
package live.crowdcontrol.pz.shaded.geantyref;

public class AnnotationFormatException extends Exception {

    private static final long serialVersionUID = -2680103741623459660L;

    AnnotationFormatException() {
        super();
    }

    AnnotationFormatException(final String message) {
        super(message);
    }
}
