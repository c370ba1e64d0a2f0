package kr.go.galrovel.implementation;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

public class SupportChecker {

    public String key;
    public MainActivity mainActivity;

    public SupportChecker(String key)
    {
        this.key = key;
    }

    /**
     * Returns "NOT_SUPPORT" when the activity or key is null, and "SUPPORT" otherwise.
     */
    public String checkSupport(AbstractActivity galroVelActivity, String sModuleType)
    {
        if( galroVelActivity == null || key == null )
        {
            return "NOT_SUPPORT";
        }

            // This throws ClassCastException if the activity is not a MainActivity.
            mainActivity = (MainActivity) galroVelActivity;

        return "SUPPORT";
    }

    /**
     * Runs the action picked by the key with the given data, as the share classes implement it in
     * checkSupport.
     */
    public String share(AbstractActivity galroVelActivity, String data)
    {
        return checkSupport(galroVelActivity, data);
    }

}
