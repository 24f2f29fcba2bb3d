package com.welmerex.gaea.client.os;

import android.content.Context;

/** Names of the running package, read from its Context. */
public class AppConstant {

    /** The package holding the app's resources (drawables are looked up by name in it). */
    public static String packageName = "com.welmerex.gaea.client";
    /** The project's folder name (string resource "projectname"). */
    public static String projectName = "gaea";

    public static void init(Context ctx) {
        Global.setContext(ctx);
        getProjectPackage(ctx);
    }

    public static void getProjectPackage(Context ctx) {
        packageName = ctx.getPackageName();
        int id = ctx.getResources().getIdentifier("projectname", "string", packageName);
        if (id != 0) {
            projectName = ctx.getString(id);
        }
    }
}
