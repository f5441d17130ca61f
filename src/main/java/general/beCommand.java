/*
 * Holds one command's type, text, GUID and source, defaulting to zero or empty.
 */
package general;

public class beCommand {

    public int CommandTypeID = 0;
    public String Command = "";
    public String CommandGUID = "";
    public int Source = 0;
}
