/*
 * Checked loader failure; its message is usually logged before throwing.
 */
package lanvivan.getexptool;

public class RJElException
       extends Exception {

    public RJElException() {
        super();
    }
    public RJElException(String msg) {
        super(msg);
    }

}
