package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.shared.web.WebAppParams;

/**
 * Lookup of activity classes and intents by numbered slot; callers rely on each slot's fixed
 * position, so renumbering breaks them. Intent methods build the launch intent with their
 * arguments.
 */
public interface ActivityRegistry {
    Class activityClass1();
    Class activityClass2();
    Class activityClass3();
    Class activityClass4();
    Class activityClass5();
    Class activityClass6();
    Class activityClass7();
    Class activityClass8();
    Class activityClass9();
    Intent activityIntent10(Context context);
    Class activityClass11();
    Class activityClass12();
    Class activityClass13();
    Class activityClass14();
    /**
     * Builds an intent carrying search, callback, data and sub_data.
     */
    Intent activityIntent15(Context context, String search, String callback,
                             String data, String sub_data);

    Class activityClass16();

    Class activityClass17();

    Intent activityIntent18(Context context);

    Class activityClass19();

    Class activityClass20();

    Class activityClass21();
    Class activityClass22();
    Class activityClass23();
    Class activityClass24();
    Class activityClass25();
    Class activityClass26();
    Class activityClass27();
    Class activityClass28();
    Class activityClass29();
    Class activityClass30();
    Intent activityIntent31(Activity activity, Uri data);

    Class activityClass32();
    Class activityClass33();

    Intent activityIntent34(Context context);
    Class activityClass35();
    Intent activityIntent36(Context context, WebAppParams params);
    Class activityClass37();
    Class activityClass38();
    Class activityClass39();

    Class activityClass40();

    Class activityClass41();
    Class activityClass42();

    Class activityClass43();
    Class activityClass44();
    Class activityClass45();
    Class activityClass46();
    Class activityClass47();
    Class activityClass48();
    Class activityClass49();
    Class activityClass50();
    Class activityClass51();
    Class activityClass52();
    Intent activityIntent53(Context context, Uri data);
    Class activityClass54();
    Class activityClass55();
    Class activityClass56();
    Class activityClass57();
    Class activityClass58();
    Class activityClass59();
    Class activityClass60();
    Class activityClass61();
    Class activityClass62();
    Class activityClass63();
    Class activityClass64();
    Class activityClass65();
}
