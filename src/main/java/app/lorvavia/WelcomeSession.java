/*
 * Model with no behaviour beyond registering the id it reports as its name.
 */
package app.lorvavia;

public class WelcomeSession extends LorvaViaModel {

    public WelcomeSession(ModelRegistry context, String id) {
        super(context, id);
    }

    public static String tag = registerId("WLCM");

    @Override
    public String getModelName() { return tag; }

}
