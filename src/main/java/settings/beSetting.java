package settings;

/**
 * UpdatedOn is epoch milliseconds (UTC), 0 when the row holds none.
 */
public class beSetting {

    public String Value = "";
    public long UpdatedOn = 0;
}
