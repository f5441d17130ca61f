/*
 * Holds one name and string value pair, both public fields.
 */
package synchronization;

public class beRestParam {

    public String Name;
    public String Value;

    public beRestParam(String name, String value) {
        this.Name = name;
        this.Value = value;
    }
}
