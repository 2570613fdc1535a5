/*
 * Three static helpers. One reads through reflection whether this app's notification app-op is
 * allowed. One compares two Joda DateTimes by calendar day in the first one's zone. One turns a
 * null string into "".
 */
package com.sylera.mars.helpers;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommonUtils {

    public static boolean isNotificationEnabled(Context context) {

        // Below KitKat the check is skipped and reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClass = null;

            try {
                // The app-ops service is looked up by its string name and used only through the
                // reflected method below.
                Object appOps = context.getSystemService("appops");
                appOpsClass = Class.forName(AppOpsManager.class.getName());

                // checkOpNoThrow is looked up with the signature (int op, int uid, String
                // package); if this or the field below is missing, a catch clause returns false.
                Method checkAppOpsNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);

                Field opPostNotificationValue = appOpsClass
                        .getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is static, so the argument to Field.get is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; every other mode returns false.
                return ((Integer) checkAppOpsNoThrowMethod.invoke(
                        appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                return false;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The two arguments are not used symmetrically: the right side is built from b using a.getZone(). A
     * null argument throws NullPointerException.
     */
    public static Boolean isSameDay(DateTime a, DateTime b) {

        // b is converted into a's zone before taking the date: a at 23:30 UTC and b at 01:30 the
        // next day in UTC+2 are the same instant, so b becomes 23:30 on a's day and the result is
        // true.
        return new LocalDate(a).equals(new LocalDate(b.withZone(a.getZone())));
    }

    /**
     * RatingFragment uses this so that every string it puts into a Parse field is "" rather than
     * null.
     */
    public static String emptyIfNull (String s) {
        return s == null ? "" : s;
    }
}
